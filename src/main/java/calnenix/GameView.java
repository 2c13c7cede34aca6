/*
 * Holds the view-side services for a CalneNixCanvas. The constructor builds them in order: the UI
 * factory (a LocalGameCanvas in ogres mode), the SoundManager and a PurchaseManager bound to the
 * factory. getEffects loads the effects model on first use and builds ten animation players, each
 * bound to one animation of the effects set, plus a label with a grow-and-move tween. loadSprites
 * slices the UI icon sheet into tile sprites and per-race colour sprite blocks. The sound and
 * music methods forward to the SoundManager and differ in what they stop and whether the current
 * track is forgotten.
 */
package calnenix;

import anim.AnimPlayer;

import anim.Animation;

import anim.Gob;

import anim.GobAtlasPacker;

import anim.GobSet;

import app.asset.AssetCache;

import app.asset.AssetLoader;

import app.battle.UnitRace;

import app.chat2.ChatText;

import app.config.GameConfig;

import app.io.LocalizedStrings;

import app.maps.ColorScheme;

import app.shop.PurchaseManager;

import app.ui3.Country;

import app.ui3.Language;

import app.ui3.LocalGameCanvas;

import app.ui3.UiFactory;

import app.widget.BaseUiFactory;

import platform.SystemDialogTexts;

import scene.LabelActor;

public class GameView {

    public GobSet effects;
    public AnimPlayer layer1;
    public AnimPlayer layer2;
    public AnimPlayer layer8;
    public AnimPlayer layer6;
    public AnimPlayer layer7;
    public AnimPlayer layer0;
    public AnimPlayer layer5;
    public LabelActor textLabel;
    public AnimPlayer layer9;
    public AnimPlayer layer3;
    public Gob tileSpriteA;
    public Gob tileSpriteB;
    /*
     *sprite of each playable race in its own color:
     *RED, BLUE, GREEN respectively
     */
    public Gob[] colorSprites = new Gob[3];
    /**
     * sprites of each playable race, indexed by race and then by color
     */
    public Gob[][] colorSpriteSets = new Gob[3][];
    private final CalneNixCanvas canvas;
    public final UiFactory renderer;
    public final SoundManager sound;
    public final PurchaseManager inputController;

    public GameView(CalneNixCanvas canvas) {
        this.canvas = canvas;
        if (GameConfig.ogresMode) {
            renderer = new LocalGameCanvas(canvas);
        } else {
            renderer = new UiFactory(canvas);
        }
        // Registers this factory as the shared BaseUiFactory instance.
        BaseUiFactory.setInstance(renderer);

        sound = new SoundManager(canvas);
        inputController = new PurchaseManager(renderer);
    }

    /**
     * Called from getEffects after effects is assigned, so its own getEffects call returns the
     * cached set and does not recurse.
     */
    private void initLayers() {
        Animation effectsAnimSet = getEffects().getAnimSet();

        // layer3 marks whether the players exist; later runs only rebind them to the current
        // animation set.
        if (layer3 == null) {
            layer3 = new AnimPlayer();
            layer1 = new AnimPlayer();
            layer2 = new AnimPlayer();
            layer8 = new AnimPlayer();
            layer6 = new AnimPlayer();
            layer7 = new AnimPlayer();
            layer0 = new AnimPlayer();
            layer5 = new AnimPlayer();
            layer9 = new AnimPlayer();
            textLabel = new LabelActor(null);
        }
        layer3.setAnimSet(effectsAnimSet);
        layer3.setAnimIndex(3);
        layer1.setAnimSet(effectsAnimSet);
        layer1.setAnimIndex(1);
        layer2.setAnimSet(effectsAnimSet);
        layer2.setAnimIndex(2);
        layer8.setAnimSet(effectsAnimSet);
        layer8.setAnimIndex(8);
        layer6.setAnimSet(effectsAnimSet);
        layer6.setAnimIndex(6);
        layer7.setAnimSet(effectsAnimSet);
        layer7.setAnimIndex(7);
        layer0.setAnimSet(effectsAnimSet);
        layer0.setAnimIndex(0);
        layer5.setAnimSet(effectsAnimSet);
        layer5.setAnimIndex(5);
        layer9.setAnimSet(effectsAnimSet);
        layer9.setAnimIndex(9);

        textLabel.setIcon(effectsAnimSet.getGobSet().getGob(78));
        // The label moves from (0, -10) to (40, -50) while width and height grow to 1.35 times
        // their current size, all over a duration of 750; a width of 100 ends at 135.
        textLabel.xProperty.createAndStart(
                0, 0 + 40, 750
        );
        textLabel.yProperty.createAndStart(
                -10, -10 - 40, 750
        );
        textLabel.widthProperty.createAndStart(
                (int) (textLabel.widthProperty.getFloat() * 1.00f),
                (int) (textLabel.widthProperty.getFloat() * 1.35f),
                750
        );
        textLabel.heightProperty.createAndStart(
                (int) (textLabel.heightProperty.getFloat() * 1.00f),
                (int) (textLabel.heightProperty.getFloat() * 1.35f),
                750
        );
    }

    /**
     * sizeIndex selects both the texts file and the font scale. The loaded strings become the
     * canvas translation and supply the system dialog decline and accept labels, and the purchase
     * manager and chat texts are refreshed.
     */
    public void applyTheme(byte sizeIndex) {
        LocalizedStrings localizedStrings = AssetLoader.loadTyped(Language.getTextsFileName(sizeIndex), sizeIndex);
        renderer.setFontScale(sizeIndex);
        canvas.translation = localizedStrings;
        inputController.refresh(false);
        SystemDialogTexts.declineLabel = localizedStrings.getString(161);
        SystemDialogTexts.acceptLabel = localizedStrings.getString(162);

        ChatText.load(true);
    }

    public void playMusic() {
        sound.replay();
    }

    /**
     * Loads the effects model once; later calls return the cached set.
     */
    public GobSet getEffects() {
        if (effects == null) {
            effects = AssetCache.getCachedModel("tiles/effects.rsc");
            initLayers();
        }
        return effects;
    }

    public void setupDisplay() {
        // Packs the icon sheet, flags and base font into a 2048 by 2048 atlas, only when packing
        // is available.
        if (GobAtlasPacker.canPack()) {
            GobAtlasPacker p = new GobAtlasPacker();
            p.add(renderer.iconSheet);
            p.add(Country.getFlags());
            p.addSource(renderer.baseFont);
            p.pack(2048, 2048);
        }
    }

    public void playSound(String sound) {
        this.sound.play(sound);
    }

    public void playSfx(String sound) {
        this.sound.playSfx(sound);
    }

    // <editor-fold defaultstate="collapsed" desc="setVolume()">
    public void setVolume(float volume) {
        sound.setVolume(volume);
    }

    /**
     * Needs renderer.iconSheet loaded. Race ordinals must be 1 to 3, since they index three-slot
     * arrays after subtracting one.
     */
    public void loadSprites() {
        Gob[] weakSprites = renderer.iconSheet.getGobs();
        tileSpriteA = weakSprites[193];
        tileSpriteB = weakSprites[192];
        int i;
        int offset = 0;

        ColorScheme scheme;
        for (UnitRace race : UnitRace.PLAYABLE) {
            // each playable race takes its own block of color sprites
            switch (race.ordinal()) {
                case 2:
                    scheme = ColorScheme.BLUE;
                    offset = 213;
                    break;
                case 3:
                    scheme = ColorScheme.GREEN;
                    offset = 229;
                    break;
                default:
                    scheme = ColorScheme.RED;
                    offset = 197;
                    break;
            }
            i = ColorScheme.values().length;
            Gob[] colors = new Gob[i];
            colorSpriteSets[race.ordinal() - 1] = colors;
            System.arraycopy(weakSprites, offset, colors, 0, i);
            colorSprites[race.ordinal() - 1] = colors[scheme.getIndex()];
        }
    }

    public void stopAllSound() {
        // Stops effects and music and forgets the current track, so a later replay plays nothing.
        sound.reset();
    }

    public void stopSound() {
        // Stops effects and music but keeps the current track, so startMusic or playMusic restarts
        // it.
        sound.stopAll();
    }

    public void stopAllSoundOnce() {
        // Stops music only when it is enabled and forgets the current track.
        sound.stop();
    }

    public boolean isMusicPlaying() {
        // Reports the music-enabled setting rather than whether a track is actually sounding.
        return sound.soundPlayer.isMusicEnabled();
    }

    /** Turns music off; the current track is kept, so startMusic plays it again. */
    public void stopMusic() {
        sound.soundPlayer.setMusicEnabled(false);
    }

    public void startMusic() {
        // replay forces the remembered track to restart even though its name has not changed.
        sound.soundPlayer.setMusicEnabled(true);
        sound.replay();
    }

    public boolean isSfxEnabled() {
        return sound.soundPlayer.isSoundEnabled();
    }

    public boolean toggleSfx() {
        return sound.toggleSfx();
    }

    public boolean toggleMusic() {
        return sound.toggleMusic();
    }
}
