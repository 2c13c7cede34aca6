/*
 * Preloads the sound effects a game needs, one file per frame, behind the loading screen of its
 * base class. The constructor builds a queue of sound paths: one shared sound, plus a block of
 * fourteen for each of race codes 3, 2 and 1 that some player in the game uses. Each
 * advanceLoading call takes the head of the queue and loads it through the app's audio service. It
 * reports completion once the queue is empty, which lets the base class close the scene.
 * areAllSoundsCached instead drops entries the audio service already holds and reports whether
 * none remain.
 */
package calnenix.scene.dialog;

import java.util.ArrayList;
import java.util.List;

import app.battle.Game;
import app.battle.GamePlayer;
import app.battle.UnitRace;
import app.render.AppInstance;

public class GameAudioLoadingScene extends PleaseWaitLoadingScene {

    /**
     * Game whose players decide which race sound blocks are queued; it is read only while the
     * constructor builds the queue.
     */
    private final Game game;

    /**
     * Queue of sound paths still to load, consumed from the front; the initial capacity of 64
     * covers the worst case of one shared sound plus three blocks of fourteen, 43 entries.
     */
    private List<String> sounds = new ArrayList<>(64);

    public GameAudioLoadingScene(Game game) {
        this.game = game;

        // The queue is filled before the scene is shown, so the first advanceLoading call already
        // has work.
        queueRaceSounds();
    }

    /**
     * @param code the code of a race
     * @return {@code true} if any player of the game plays the given race
     */
    private boolean hasRace(byte code) {
        // The byte is turned into a race value once, and each player's race is then compared by
        // reference against that value.
        UnitRace race = UnitRace.fromCode(code);
        for (GamePlayer player : game.players) {
            if (player.race == race)
                return true;
        }
        // With no players the loop never runs and the race counts as absent, so its sounds are
        // skipped.
        return false;
    }

    private void queueRaceSounds() {
        // the base door sound is always loaded
        sounds.add("sfx/generic_base_door.wav");

        // Each race is tested on its own, so two races in one game queue both blocks, while a race
        // shared by several players is still queued once because hasRace stops at the first match.
        if (hasRace((byte) 3)) {
            sounds.add("sfx/race3_bury.wav");
            sounds.add("sfx/race3_kill.wav");
            sounds.add("sfx/race3_explosion.wav");
            sounds.add("sfx/race3_new_unit.wav");
            sounds.add("sfx/race3_underling.wav");
            sounds.add("sfx/race3_swarmer.wav");
            sounds.add("sfx/race3_infect.wav");
            sounds.add("sfx/race3_garuda.wav");
            sounds.add("sfx/race3_pinzer.wav");
            sounds.add("sfx/race3_wyrm.wav");
            sounds.add("sfx/race3_leviathan.wav");
            sounds.add("sfx/race3_infected_marine.wav");
            sounds.add("sfx/race3_salamander.wav");
            sounds.add("sfx/race3_borfly.wav");
        }

        if (hasRace((byte) 2)) {
            sounds.add("sfx/race2_teleport.wav");
            sounds.add("sfx/race2_kill.wav");
            sounds.add("sfx/race2_explosion.wav");
            sounds.add("sfx/race2_new_unit.wav");
            sounds.add("sfx/race2_mecha.wav");
            sounds.add("sfx/race2_assimilate.wav");
            sounds.add("sfx/race2_speeder.wav");
            sounds.add("sfx/race2_eclipse.wav");
            sounds.add("sfx/race2_plasma_tank.wav");
            sounds.add("sfx/race2_walker.wav");
            sounds.add("sfx/race2_hydronaut.wav");
            sounds.add("sfx/race2_cyber_underling.wav");
            sounds.add("sfx/race2_guardian.wav");
            sounds.add("sfx/race2_mantisse.wav");
        }

        if (hasRace((byte) 1)) {
            sounds.add("sfx/race1_kill.wav");
            sounds.add("sfx/race1_explosion.wav");
            sounds.add("sfx/race1_new_unit.wav");
            sounds.add("sfx/race1_emp.wav");
            sounds.add("sfx/race1_destroyer.wav");
            sounds.add("sfx/race1_engineer_reprograms.wav");
            sounds.add("sfx/race1_marine.wav");
            sounds.add("sfx/race1_marauder.wav");
            sounds.add("sfx/race1_tank.wav");
            sounds.add("sfx/race1_helicopter.wav");
            sounds.add("sfx/race1_battery.wav");
            sounds.add("sfx/race1_reprogrammed_mecha.wav");
            sounds.add("sfx/race1_bopper.wav");
            sounds.add("sfx/race1_fuze.wav");
        }
    }

    @Override
    public boolean advanceLoading() {
        // load one sound per call
        if (sounds.size() > 0) {
            // Removing index 0 keeps load order equal to queue order; the rest of the list shifts
            // down by one on each call.
            String sound = sounds.remove(0);
            AppInstance.getInstance().getAudio().loadSound(sound);
        }

        // A queue emptied on this very call already reports done: with 15 queued paths, the
        // fifteenth call returns true.
        return sounds.size() == 0;
    }

    public boolean areAllSoundsCached() {
        boolean allCached = true;
        int count = sounds.size();
        // go from end to start so that the indices aren't affected by
        // removing elements from the list
        for (int i = count - 1; i >= 0; i--) {
            String sound = sounds.get(i);
            // A sound already cached leaves the queue, so a later advanceLoading call will not
            // load it again.
            if (AppInstance.getInstance().getAudio().isSoundCached(sound)) {
                sounds.remove(i);
            }
        }

        // if there are any sounds left in the list, then not all of them are cached
        allCached = sounds.size() == 0;

        return allCached;
    }
}
