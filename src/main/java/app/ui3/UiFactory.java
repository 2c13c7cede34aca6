/*
 * Builds the app's styled widgets from sprite sheets and fonts kept in public fields of one shared
 * instance: corner and sprite buttons, check boxes, spinners with their list models, frames,
 * labels, text fields and rich text with links. Those fields must be filled first. The load
 * methods fetch the sheets and fonts, and initStyles then derives colour variants, glyph maps and
 * spacing from them. Most buttons share one path: a guiSheet BoxFrame holds a sprite index per
 * ButtonState, getStateSprite builds a nine-patch from each, and applyButtonStates installs the
 * non-normal ones. Many public methods only forward to another builder.
 */
package app.ui3;

import java.util.List;

import app.animation.BoardRenderer;
import app.animation.ScaledSprite;
import app.animation.ShaderType;
import app.asset.AssetCache;
import app.asset.AssetLoader;
import app.battle.Category;
import app.battle.Game;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.binding.FloatProperty;
import app.chat2.ChatText;
import app.command.ServerCommand;
import app.config.GameConfig;
import app.diagnostics.TextSize;
import app.input.ClickListener;
import app.image.ImageLookup;
import app.pointer.PointerInputEvent;
import app.layout.Gap;
import app.layout.HorizontalStack;
import app.layout.LayoutBase;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.level2.BattleSettings;
import app.level2.LevelRegistry;
import app.level2.MapInfo;
import app.level2.TilesetCache;
import app.maps.MapFilter;
import app.maps.Terrain;
import app.render.AppInstance;
import app.render.GameApplication;
import app.render.TextureImage;
import app.request2.ArchiveToggleRequest;
import app.seats.TextBuilder;
import app.session.Visibility;
import app.session.LoginMethod;
import app.ui.MainMenuBar;
import app.util2.CharMap;
import app.util2.KeySet;
import app.widget.BaseTextWidget;
import app.widget.BaseUiFactory;
import app.widget.BitmapLabel;
import app.widget.DropdownHost;
import app.widget.IconTextButton;
import app.widget.LongTextButton;
import app.widget.MenuHost;
import app.widget.NumberListModel;
import app.widget.NumberRangeModel;
import app.widget.ObjectListModel;
import app.widget.Spinner;
import app.widget.WrappedTextLabel;
import anim.AnimPlayer;
import anim.Animation;
import anim.BoxFrame;
import anim.ColorUtil;
import anim.Drawable2;
import anim.Gob;
import anim.GobSet;
import anim.Margin;
import anim.MarkupFont;
import anim.NinePatchLayout;
import anim.NinePatchSprite;
import anim.Size;
import game.scene.Scene;
import game.scene.SceneManager;
import tbs.scene.sprite.gui.TextEditableSprite;
import editor.TextEditor;
import scene.LabelActor;
import scene.SceneActor;
import text.StringUtils;
import ui.ScrollViewport;
import ui.widget.Alignment;
import ui.widget.ChildOverlay;
import ui.widget.OverlayPanel;
import ui.widget.ScaledImage;
import ui.widget.TableActor;
import ui.widget.TintedActor;
import ui.widget.Widget;
import calnenix.CalneNixCanvas;
import calnenix.UnitShaderCache;
import calnenix.game.ui.Toast;
import calnenix.scene.dialog.FindPlayerProfileDialogScene;
import calnenix.scene.dialog.FindTeamProfileDialogScene;
import calnenix.scene.dialog.HouseBannerDialogScene;
import calnenix.scene.game.GameHelpDialogScene;
import calnenix.scene.games.RemoveGameFromArchivesConfirmationDialogScene;
import calnenix.scene.ingame.InGameScene;
import calnenix.scene.ingame.PlaceholderInGameScene;

/**
 * Central UI widget factory: builds the buttons, spinners, frames, icons and text widgets used
 * throughout the app, backed by the shared GUI sprite sheets and the fonts loaded by
 * {@link #loadTextFonts()} / {@link #loadHeadingFont()}.
 */
public class UiFactory extends BaseUiFactory {
    /** Icons for the list built by {@link #createThemeIconsList()}. */
    public static Drawable2[] sharedImages;
    /** Alpha (0..255) of button icons. */
    private static final int overlayAlpha = (int) ((GameConfig.ogresMode ? 1.0F : 0.75F) * 255.0F);
    /** Alpha (0..255) of the title bar sprite. */
    private static final int defaultAlpha = overlayAlpha;
    /**
     * An opaque colour packed by ColorUtil.argb from alpha 255 and the red, green and blue
     * components 0, 92 and 204.
     */
    public static final int shadowColor = ColorUtil.argb(255, 0, 92, 204);
    /** Extra horizontal offset on very tall or wide screens, set in {@link #initStyles()}. */
    public static float extraOffsetX = 0.0F;
    /** Extra vertical offset on very tall or wide screens, set in {@link #initStyles()}. */
    public static float extraOffsetY = 0.0F;
    public static final int[] buttonFrames = {305, 320, 327};
    public static final int[] redFrames = {296, 297, 298};
    public static final int[] blueFrames = {301, 302, 303};
    /** Box frame indexes by horizontal and vertical alignment. */
    private static final int[][] borderFrameMap = {{1, 19, 2}, {1, 0, 2}, {1, 0, 2}};
    /** Box frame indexes by horizontal alignment. */
    private static final int[] cornerFrames = {5, 3, 6};
    /**
     * Six values for the list model built by createThemeSprite. They pass through the translation
     * formatter and pair index by index with that method's six icons, the first of which is null.
     */
    public static final int[] themeImageIds = {824, 827, 828, 829, 830, 831};
    /**
     * Values of the NumberListModel that createStarRow returns.
     */
    public static final int[] levelIds = {0, 1600, 0, 1900, 2000, 2200};
    /**
     * Values of the model built by createRankSprite. Its iconAt swaps in its own icons where a
     * value is 9 or 10, so those two entries decide which icons the rank list shows.
     */
    public static final int[] rankIds = {2, 3, 4, 6, 8, 9, 10};
    /**
     * The list of text IDs for yes/no answers.
     */
    public static final int[] yesNoIds = {824, 158, 159};
    /**
     * Values of the model in createFrameSpinner. The translation formatter is set on that model,
     * so each entry is looked up as a text.
     */
    public static final int[] sliderIds = {157, 726, 727};
    /**
     * Made in initStyles as a copy of baseFont with setLogicalWidthUsedByAnchor(true); its colour
     * is left as constructed.
     */
    public MarkupFont fontBold;
    /**
     * Made in initStyles after baseFont is recoloured, then set to colour 0; applySocialIcon uses
     * it for the Google button.
     */
    public MarkupFont fontGreen;
    /**
     * Made in initStyles and set to colour 16777215; editFont is copied from it, and fpsLabel
     * points to it while the setting is on.
     */
    public MarkupFont fontWhite;
    /**
     * Copy of baseFont made in initStyles and emboldened.
     */
    public MarkupFont fontLight;
    /**
     * Loaded by loadTextFonts. initStyles sets its colour to 16777215 at 0.8 opacity only after
     * several copies have been taken from it, so most builders here draw with that colour.
     */
    public MarkupFont baseFont;
    public MarkupFont fontGray;
    public MarkupFont fontRed;
    /**
     * Copy of baseFont made in initStyles, before baseFont is recoloured; nothing else is changed
     * on it.
     */
    public MarkupFont fontPlain;
    /**
     * Loaded by loadButtonFont. setFontScale shifts its advance offset from buttonLabelHeight, and
     * createSizedButton and createAlert label buttons with it.
     */
    public MarkupFont buttonFont;
    /** Sprite sheet for GUI icons. */
    public GobSet iconSheet;
    /** Sprite sheet for GUI sprites */
    public GobSet guiSheet;
    /**
     * Sheet loaded by loadImageSheet; buildFontMap takes a placeholder glyph from it, so it must
     * be loaded before initStyles.
     */
    public GobSet imageSheet;
    /**
     * Sheet loaded by loadIapSheet; nothing else here reads it.
     */
    public GobSet iapSheet;
    /**
     * Loaded by loadTextFonts and set as the label font of createAvatarButton.
     */
    public MarkupFont profileFont;
    /**
     * Loaded by loadHeadingFont with upper case forced. Frame headers and tab buttons use it, and
     * initStyles adds an iconSheet glyph to it, so it must be loaded before initStyles runs.
     */
    public MarkupFont headingFont;
    /**
     * Copy of fontWhite made in initStyles after fontWhite is set to 16777215; text fields draw
     * their text with it.
     */
    public MarkupFont editFont;
    /**
     * Nine-patch of guiSheet gob 58 with the gob set as its source; createButtonInstance uses it
     * as a MenuHost image and takes padding from its outer margin.
     */
    public NinePatchLayout panelFrame;
    /**
     * Nine-patch of guiSheet gob 62 with the gob as its source; setOptionalTexture draws it and
     * pads by its outer margin.
     */
    public NinePatchLayout dialogFrame;
    /**
     * Built from guiSheet animation 60; getBorderLayout hands out its outer margin.
     */
    public NinePatchLayout tabBackground;
    /**
     * Built from guiSheet animation 61; createButtonInstance gives it to the MenuHost and pads the
     * fallback view by its outer margin.
     */
    public NinePatchLayout tabCorner;
    /** Background of a date badge (guiSheet sprite 59, as setOptionalBackground; index guessed). */
    public NinePatchLayout dateBackground;
    /** Month banner of a date badge (guiSheet sprite 57, as the frame titles; index guessed). */
    public NinePatchLayout dateBanner;
    /** Glow drawn over a highlighted board preview (guiSheet gob 58, as panelFrame; index guessed). */
    public NinePatchLayout primaryGlowPatch;
    /** Glow drawn under a highlighted board preview (guiSheet gob 62, as dialogFrame; index guessed). */
    public NinePatchLayout secondaryGlowPatch;
    /**
     * Effective advance of buttonFont, read once in loadButtonFont; setFontScale uses it as the
     * base offset.
     */
    public float buttonLabelHeight;
    /**
     * Set to 14 in initStyles.
     */
    public float marginX;
    /**
     * Set to 28 in initStyles.
     */
    public float marginY;
    /** Space width for default font */
    public float spaceWidth;
    /**
     * Line height of baseFont, read in initStyles; spacing, spaceHeight and halfLineHeight follow
     * from it.
     */
    public float lineHeight;

    /**
     * Half of lineHeight; itemSpacing and rowPadding share it, and styleTextBlock pads text by it.
     */
    public float halfLineHeight;
    /**
     * Set to 8 in initStyles; buttonPadding copies it.
     */
    public float smallPadding;
    /**
     * Set to 60 in initStyles; getTopPadding returns it cut to an int.
     */
    public float buttonHeight;
    /**
     * Set to 24 in initStyles.
     */
    public float iconSize;
    /** Gap between the rows of a menu or stack: one line height. */
    public float spacing;
    /** Gap between the entries of a list or a column: half a line height. */
    public float itemSpacing;
    /** Gap between the sections of a panel. */
    public float sectionSpacing;
    /** Height of a blank line. */
    public float spaceHeight;
    /** Padding above and below a row's content, split evenly. */
    public float rowPadding;
    /** Padding on the left and right of a button's content. */
    public float buttonPadding;
    /** Text size used by {@link #createSizedButton}; reset by {@link #resetSizeMode()}. */
    public TextSize textSize;
    /** Size used by {@link #createSpriteButton} and {@link #createSizedButton}; reset by {@link #resetSizeMode()}. */
    public TextSize imageSize;
    /** Height of the divider sprite. */
    public float dividerWidth;
    /** Cached unit type background sprite. */
    private Gob unitTypeBackground;
    /** The cached {@link InGameScene}. */
    private InGameScene inGameScene;
    /**
     * The four gaps are final, set once in the constructor to 24, 38, 44 and 10; initStyles copies
     * gapLarge into sectionSpacing.
     */
    public final float gapSmall;
    public final float gapMedium;
    public final float gapLarge;
    public final float gapTiny;
    /** Main game {@link CalneNixCanvas}. */
    public final CalneNixCanvas canvas;
    /**
     * Built in the constructor; no method here reads it.
     */
    public final TextBuilder textUtil;
    /**
     * Built in the constructor; being public and not final, it can be replaced from outside.
     */
    public TilesetCache tilesetCache;
    /** Font that draws the frame rate over the screen; null while the setting is off. */
    public MarkupFont fpsLabel;
    /** The title background that the login scenes share, so that its downloaded image is loaded once. */
    public final ScaledImage loginBackground = new ScaledImage();

    /**
     * Only the final gaps, canvas and helper objects are set here. Sheets, fonts and spacing stay
     * unset until the load methods and initStyles run, so builders called before that find null
     * sheets and fonts.
     */
    public UiFactory(CalneNixCanvas canvas) {
        super();
        this.gapSmall = 24.0F;
        this.gapMedium = 38.0F;
        this.gapLarge = 44.0F;
        this.gapTiny = 10.0F;
        this.canvas = canvas;
        this.textUtil = new TextBuilder();
        this.tilesetCache = new TilesetCache();
    }

    /**
     * The shared instance; the cast fails with a ClassCastException if it is not this subclass.
     */
    public static UiFactory getInstance() {
        return (UiFactory) BaseUiFactory.getInstance();
    }

    /**
     * Alias of getInstance; most lookups in this class go through it.
     */
    public static UiFactory getInstance2() {
        return getInstance();
    }

    /**
     * Create a mapping from char ID to {@link Drawable2} image for use in {@link MarkupFont}.
     */
    private CharMap<Drawable2> buildFontMap() {
        // One map of inline images for fonts, built from imageSheet and iconSheet, so both sheets
        // must be loaded first. The calls add the placeholder glyph, then icon glyphs, then unit
        // glyphs; the map is created with capacity 1024.
        CharMap<Drawable2> glyphMap = new CharMap<>(1024);
        ChatText.addPlaceholderGlyph(glyphMap, this.imageSheet);
        ChatText.addIconGlyphs(glyphMap, this.iconSheet);
        ChatText.addUnitGlyphs(glyphMap, this.iconSheet);
        return glyphMap;
    }

    /**
     * A two-unit-thick line in a fixed tint. Horizontal: height 2 with X layout weight 1, so it
     * stretches across the width. Otherwise: width 2 with Y weight 1, stretching down.
     * createDarkBox passes true and createLightBox passes false.
     */
    private TintedActor createBorderedBox(boolean horizontal) {
        TintedActor label1 = new TintedActor(-15710076);
        if (horizontal) {
            label1.heightProperty.setFloat(2.0F);
            label1.resetHeightPolicy();
            label1.layoutWeightX = 1.0F;
        } else {
            label1.widthProperty.setFloat(2.0F);
            label1.resetWidthPolicy();
            label1.layoutWeightY = 1.0F;
        }
        return label1;
    }

    public static MainMenuBar findGameBoard(Scene scene) {
        // The cast is guarded, so a scene with no such node, or one where the lookup returns
        // another widget type, gives null.
        Widget label = scene.findNode(MainMenuBar.class);
        return label instanceof MainMenuBar ? (MainMenuBar) label : null;
    }

    /**
     * Load a downloaded image and replace the current image if changed.
     */
    public static Resource<TextureImage> loadDownloadedImage(String imageUrl, ScaledImage label, Resource<TextureImage> resource) {
        // Does nothing when the label has no text or the URL is empty, and then returns the
        // resource passed in unchanged. A previous resource for another URL is released before the
        // new load. The image, text and alignment flags are applied only when the load reports
        // LOADED; otherwise the label keeps its old image and the caller gets the pending resource
        // to pass back on its next call.
        CalneNixCanvas canvas = getCanvas();
        if (label.text != null && !imageUrl.equals("")) {
            if (resource != null && !resource.getId().equals("" + imageUrl)) {
                canvas.downloadManager.release(resource, "orientationChange");
            }

            resource = canvas.downloadManager.load(imageUrl);
            if (resource.state == Resource.ResourceState.LOADED) {
                label.text = imageUrl;
                label.image = Gob.create(resource.value);
                label.alignFlags = ImageLookup.getFlags(imageUrl);
            }
        }
        return resource;
    }

    /**
     * Fills its parent on both axes over the guiSheet 59 background. sideEdges adds dialogFrame
     * with its margin as padding, and roundedEdges puts a MainMenuBar first at priority 0. The
     * header uses the animation 57 patch in headingFont with no text. createFrame passes its flag
     * as sideEdges and never adds the menu bar; createFrameWithShadow adds it.
     */
    private DropdownHost createDialogFrame(Scene scene, boolean sideEdges, boolean roundedEdges) {
        DropdownHost label = new DropdownHost();
        this.setOptionalBackground(label, true);
        label.policyHeight = label.policyWidth = SizeRule.FROM_PARENT;
        if (sideEdges) {
            this.setOptionalTexture(label, true);
        }

        NinePatchLayout label1 = this.guiSheet.getAnim(57).buildPatch();
        LongTextButton label2 = new LongTextButton(label1, this.headingFont);
        if (roundedEdges) {
            label.addChildWithPriority(0, new MainMenuBar(scene));
        }

        label.setPopup(label2);
        label.createPreviewLabel(this.guiSheet.getGob(50));
        return label;
    }

    private BoxFrame getBorderImage(Alignment startTop, Alignment startLeft) {
        // The row is chosen by startLeft's ordinal and the column by startTop's, so both ordinals
        // must be 0 to 2. The middle column gives 19 only in row 0 and 0 in the other rows; the
        // outer columns give 1 and 2 in every row.
        return this.getImage(borderFrameMap[startLeft.getOrdinal()][startTop.getOrdinal()]);
    }

    private BoxFrame getCornerImage(Alignment alignment) {
        // Ordinals 0, 1 and 2 pick frames 5, 3 and 6; createAlert and getFontHeight read corner
        // buttons through it.
        return this.getImage(cornerFrames[alignment.getOrdinal()]);
    }

    /**
     * Maps the race ordinal to a value that createPlayerIcon passes as the second ScaledSprite
     * argument: 1 gives 4, 2 gives 25, 3 gives 5, and any other ordinal gives 0.
     */
    private int getSeparatorSize(UnitRace race) {
        switch (race.ordinal()) {
            case 1:
                return 4;
            case 2:
                return 25;
            case 3:
                return 5;
            default:
                return 0;
        }
    }

    /**
     * Adds one link button for a rich text part. The visible text may begin with an <img ...> tag
     * that sets the button's icon id, size and filtering. uniqueId is the href that createRichText
     * found, and it decides what a click does.
     */
    private void appendRichPart(Scene scene, Widget levelNode, String uniqueId, String levelId) {
        String text = levelId;
        boolean isImage = levelId.startsWith("<img");
        int level = -1;
        Size imageSize = null;
        boolean linearFiltering = true;
        if (isImage) {
            int tagEnd = levelId.indexOf('>');
            // Taken before the tagEnd check: with no '>' at all, tagEnd is -1 and the whole
            // string, tag start included, becomes the button text with no attributes read.
            text = levelId.substring(tagEnd + 1);
            if (tagEnd != -1) {
                String tag = levelId.substring(0, tagEnd);
                // Index 5 skips "<img" and the character after it. Example: "<img id='12'
                // linear_filtering=0>Help" leaves the attributes "id='12' linear_filtering=0" and
                // the text "Help".
                int attributesStart = 5;
                String attributes = tag.substring(attributesStart, tagEnd).trim();
                // Attributes split on single spaces, so a quoted value containing a space falls
                // apart. A piece without exactly one '=' is skipped, as are unknown keys.
                // Continuing the example: id becomes 12 after stripQuotes, and linear_filtering 0
                // makes linearFiltering false.
                for (String attribute : attributes.split(" ")) {
                    String[] pair = attribute.split("=");
                    if (pair.length == 2) {
                        String key = pair[0].trim();
                        String value = this.stripQuotes(pair[1].trim());
                        if (key.equals("id")) {
                            // A non-numeric id falls back to -1, which createButton treats as no
                            // icon.
                            level = StringUtils.parseIntOrDefault(value, -1);
                        } else if (key.equals("size")) {
                            try {
                                // A size that Size.parse rejects is printed and ignored, leaving
                                // imageSize null, so the icon keeps its default size.
                                imageSize = Size.parse(value);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (key.equals("linear_filtering")) {
                            linearFiltering = StringUtils.parseIntOrDefault(value, 0) == 1;
                        }
                    }
                }
            }
        }

        IconTextButton label = this.createButton(scene, level, text, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget target) {
                // An href starting with "copy:" copies the rest to the clipboard and shows message
                // 1294 as a toast; any other href is opened as a URL.
                if (uniqueId.startsWith("copy:")) {
                    String clipboardText = uniqueId.substring(5);
                    AppInstance.getInstance().getPlatform().copyToClipboard(clipboardText);
                    Toast.show(UiFactory.this.getMessageText(1294));
                } else {
                    AppInstance.getInstance().openUrl(uniqueId);
                }
            }
        });
        // Only an explicit size resizes the icon. It unlocks the icon's size, sets the parsed
        // width and height, stores the inverse of linear_filtering in its flipped flag, and makes
        // the button size itself from its children.
        if (imageSize != null) {
            LabelActor icon = label.getIconWidget();
            if (icon != null) {
                icon.needsRelayout = true;
                icon.flipped = !linearFiltering;
                icon.unlockSize();
                icon.setSizeInternal(imageSize.width, imageSize.height);
                icon.resetPolicy();
                label.policyHeight = label.policyWidth = SizeRule.FROM_CHILDREN;
                label.validateLayout();
            }
        }

        levelNode.addChild(label);
    }

    /**
     * Removes at most one leading and one trailing quote, either kind and not necessarily a
     * matching pair, then trims: "'abc\"" gives "abc", and a lone "'" gives an empty string.
     */
    private String stripQuotes(String value) {
        if (value.startsWith("'") || value.startsWith("\"")) {
            value = value.substring(1);
        }

        if (value.endsWith("'") || value.endsWith("\"")) {
            value = value.substring(0, value.length() - 1);
        }

        return value.trim();
    }

    private NinePatchLayout createSpriteFrom(Gob gob) {
        // Used for panelFrame and dialogFrame; loadGuiSheet also builds the same gobs' default
        // patches without a source for the glow fields.
        NinePatchLayout patch = gob.getPatchDefault();
        patch.setSource(gob);
        return patch;
    }

    public static CalneNixCanvas getCanvas() {
        return getInstance2().canvas;
    }

    /**
     * Sets the glyph map first, then points Cyrillic è-, ë-, i- and ï-like letters and the
     * full-width yen sign at the existing Latin glyphs, so those characters draw with the
     * look-alike shapes. initStyles passes each font its own CharMap built from the shared one.
     */
    private void registerCharMappings(MarkupFont font, CharMap<Drawable2> map) {
        font.setGlyphMap(map);
        font.putGlyph('ѐ', font.getGlyph('è'));
        font.putGlyph('ё', font.getGlyph('ë'));
        font.putGlyph('і', font.getGlyph('i'));
        font.putGlyph('ї', font.getGlyph('ï'));
        font.putGlyph('￥', font.getGlyph('¥'));
    }

    public BaseTextWidget centerAnchored(BaseTextWidget widget) {
        // Returns the same widget so the call can sit inside an expression.
        widget.setJustify(Alignment.CENTER);
        return widget;
    }

    public IconTextButton createMenuButton(Scene scene, ClickListener listener) {
        // A left-corner button through createCenteredButton, with icon 33 and message 357;
        // createHelpButton wraps it.
        return this.createCenteredButton(scene, 33, 357, listener);
    }

    public String ensureSuffix(String label, String label2) {
        // Trims before checking, but returns the untrimmed label when the suffix is already there.
        // "Name " with ":" gives "Name:", while "Name: " stays "Name: " with its space.
        return !label.trim().endsWith(label2) ? label.trim() + label2 : label;
    }

    public void applyBackground(ChildOverlay overlay) {
        // A new panel box replaces the overlay's active child on each call.
        overlay.activeChild = this.createPanelBox();
    }

    public String getTextWithoutDot(int count) {
        // Trims, then drops at most one trailing period: "Done." gives "Done", and "Wait.." gives
        // "Wait.".
        String text = this.getMessageText(count).trim();
        return text.endsWith(".") ? text.substring(0, text.length() - 1) : text;
    }

    public BoardRenderer createGameView(Game game) {
        return new BoardRenderer(game);
    }

    public IconTextButton createCancelButton(Scene scene, ClickListener listener) {
        return this.createCenteredButton(scene, 35, 368, listener);
    }

    public String getYesNoText(boolean value) {
        // 158 and 159 are the same text ids as yesNoIds[1] and yesNoIds[2].
        int count = value ? 158 : 159;
        return this.getMessageText(count);
    }

    public WrappedTextLabel createLabel(String value) {
        return new WrappedTextLabel(this.baseFont, value);
    }

    public ScaledSprite createUnitIcon(int background, int gob) {
        // background is a UnitType id, cut to a short. The race picks the palette shader together
        // with gob, and the sprite starts at the unit kind's idle animation index.
        UnitType animSet = UnitType.fromId((short) background);
        Animation animation = UnitShaderCache.getInstance().getPaletteShader(animSet.race, gob);
        return new ScaledSprite(animation, animSet.kind.getAnimationIndex(UnitType.AnimationState.IDLE.spriteState));
    }

    /** Creates a button showing the given sprite, with the given click action. */
    public IconTextButton createAvatarButton(Scene scene, Gob gob, ClickListener listener) {
        // Uses frame 7, the frame of the small sprite button. The button is 72 high, centres its
        // content and labels it in profileFont; its tag is null.
        BoxFrame label = this.getImage(7);
        NinePatchLayout layout = this.getStateSprite(label, UiFactory.ButtonState.NORMAL).buildPatch();
        LabelActor label3 = new LabelActor(gob);
        IconTextButton label4 = new IconTextButton(layout, label3);
        this.applyButtonStates(label4, label);
        label4.setActionListener(listener);
        label4.setAlignment(Alignment.CENTER, Alignment.CENTER);
        label4.setSceneAndTag(scene, null);
        label4.heightProperty.setFloat(72.0F);
        label4.policyHeight = SizeRule.FROM_ITSELF;
        WrappedTextLabel label6 = label4.getLabel();
        label6.setFont(this.profileFont);
        label6.setJustify(Alignment.CENTER);
        label4.resetHeightPolicy();
        label4.setExtras(-15.0F, -30.0F, 30.0F, 60.0F);
        return label4;
    }

    public WrappedTextLabel createSecondaryLabel(String value) {
        return new WrappedTextLabel(this.fontWhite, value);
    }

    public ScaledSprite createIcon(UnitType iconIndex) {
        return this.createIconAt(iconIndex, 0);
    }

    public IconTextButton createFindPlayerButton(Scene scene) {
        // A left-corner button, icon 31 and message 405, that pushes the player search dialog on
        // click.
        IconTextButton button = this.createCenteredButton(scene, 31, 405, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget target) {
                SceneManager.push(new FindPlayerProfileDialogScene());
            }
        });
        button.visibleProperty.bind(scene.visibleFlag);
        return button;
    }

    public WrappedTextLabel createHeaderLabel(String value) {
        return new WrappedTextLabel(this.fontGray, value);
    }

    public ScaledSprite createIconAt(UnitType iconIndex, int gob) {
        // Passes the kind's ordinal as the UnitType id, so createUnitIcon resolves the type from
        // that ordinal.
        return this.createUnitIcon(iconIndex.kind.ordinal(), gob);
    }

    public IconTextButton createFindTeamButton(Scene scene) {
        // Same shape as createFindPlayerButton, with message 1017 and the team search dialog.
        IconTextButton label = this.createCenteredButton(scene, 31, 1017, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget target) {
                SceneManager.push(new FindTeamProfileDialogScene());
            }
        });
        label.visibleProperty.bind(scene.visibleFlag);
        return label;
    }

    /** The top corner button of a team's profile, as the players' profile has one: it looks for another team. */
    public IconTextButton createSceneHeader(Scene scene) {
        return this.createFindTeamButton(scene);
    }

    public ScaledSprite createPlayerIcon(Game game) {
        // Both the sheet and the race come from the player at positionInTurn, so the icon follows
        // whoever's turn it is when this is called.
        GobSet unitResource = game.getUnitResource(game.positionInTurn);
        return new ScaledSprite(unitResource.getAnimSet(), this.getSeparatorSize(game.getPlayer(game.positionInTurn).race));
    }

    public IconTextButton createHelpButton(Scene scene) {
        IconTextButton label = this.createMenuButton(scene, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget target) {
                SceneManager.push(new GameHelpDialogScene());
            }
        });
        return label;
    }

    /** The help button with the scene's own help. */
    public IconTextButton createHelpButton(Scene scene, ClickListener listener) {
        return this.createMenuButton(scene, listener);
    }

    public Gob getLogoImage() {
        return this.guiSheet.getGob(74);
    }

    public TintedActor createLightBox() {
        return this.createBorderedBox(false);
    }

    public void initStyles() {
        // Requires baseFont, buttonFont, headingFont, iconSheet and imageSheet to be loaded
        // already. defaultFont and titleFont both become baseFont.
        this.defaultFont = this.titleFont = this.baseFont;
        // Buttons made without a font label in the button font.
        this.frameStyle = this.buttonFont;
        this.defaultLink = "sfx/gui_button.wav";
        this.placeholderText = "sfx/gui_button.wav";
        this.defaultSize = 144;
        this.margin = 24.0F;
        this.defaultPadding = 4.0F;
        this.marginX = 14.0F;
        this.marginY = 28.0F;
        // With a form factor other than 1 and a vertical aspect ratio above 1.7888889 or below
        // 0.5590062, the static offsets become 100 and 80: a ratio of 2.0 sets them, 1.75 leaves
        // them at 0. Only this method assigns them here, so a later call with a narrower ratio
        // leaves them at 100 and 80.
        if (AppInstance.getInstance().getPlatform().getFormFactor() != 1 && (this.canvas.getAspectRatioVertical() > 1.7888889F || this.canvas.getAspectRatioVertical() < 0.5590062F)) {
            extraOffsetX = 100.0F;
            extraOffsetY = 80.0F;
        }

        this.spaceWidth = this.baseFont.getCharWidth(' ');
        this.lineHeight = this.baseFont.getLineHeight();
        this.halfLineHeight = this.lineHeight / 2.0F;
        this.smallPadding = 8.0F;
        this.iconSize = 24.0F;
        this.buttonHeight = 60.0F;
        // One line height is used for both spacing and blank lines; itemSpacing and rowPadding
        // take half of it.
        this.spacing = this.spaceHeight = this.lineHeight;
        this.itemSpacing = this.rowPadding = this.halfLineHeight;
        this.sectionSpacing = this.gapLarge;
        this.buttonPadding = this.smallPadding;
        // The shared map is built once; each of the two fonts gets a new CharMap constructed from
        // it before its aliases are added.
        CharMap<Drawable2> glyphMap = this.buildFontMap();
        this.registerCharMappings(this.baseFont, new CharMap<>(glyphMap));
        this.registerCharMappings(this.buttonFont, new CharMap<>(glyphMap));
        // These copies are taken from baseFont before its colour is changed below; fontPlain,
        // fontLight and fontBold get no colour of their own, so moving the recolouring up changes
        // what they start from.
        this.fontWhite = new MarkupFont(this.baseFont);
        this.fontLight = new MarkupFont(this.baseFont);
        this.fontLight.setEmboldened(true);
        this.fontPlain = new MarkupFont(this.baseFont);
        this.fontRed = new MarkupFont(this.baseFont);
        this.fontBold = new MarkupFont(this.baseFont);
        this.fontBold.setLogicalWidthUsedByAnchor(true);
        this.fontGray = new MarkupFont(this.baseFont);
        this.fontWhite.setColor(16777215);
        // baseFont is recoloured only after the copies above, while fontGreen, made next, is taken
        // from the recoloured font.
        this.baseFont.setColor(ColorUtil.withOpacity(16777215, 0.8F));
        this.fontGray.setColor(ColorUtil.withOpacity(16777215, 0.45F));
        this.fontRed.setColor(16711680);
        this.editFont = new MarkupFont(this.fontWhite);
        this.fontGreen = new MarkupFont(this.baseFont);
        this.fontGreen.setColor(0);
        // Adds iconSheet gob 413 as an inline glyph of headingFont.
        this.headingFont.putGlyph('⢅', this.iconSheet.getGob(413));
        // The setting is read once here; switching it later takes effect only when initStyles runs
        // again.
        this.fpsLabel = this.canvas.settings.showFps ? this.fontWhite : null;
    }

    /** Whether the app runs in the foreground, not paused by the device. */
    public boolean isActive() {
        GameApplication app = GameApplication.get();
        // Also true when there is no GameApplication instance at all.
        return app == null || !app.paused;
    }

    /** Whether sound effects are switched on. */
    public boolean isSoundEnabled() {
        return this.canvas.resources.sound.soundPlayer.isSoundEnabled();
    }

    /** Whether music is switched on, so that a track plays. */
    public boolean isMusicPlaying() {
        return this.canvas.resources.sound.soundPlayer.isMusicEnabled();
    }

    /** The volume a scene gives back to the music when it shows: full volume. */
    public float getVolume() {
        return 1.0F;
    }

    public LabelActor createBlankSprite() {
        // A logo sprite given zero width of its own and X weight 1, so it takes the spare width in
        // a row as a filler.
        LabelActor sprite = new LabelActor(this.getLogoImage());
        sprite.widthProperty.setFloat(0.0F);
        sprite.policyWidth = SizeRule.FROM_ITSELF;
        sprite.layoutWeightX = 1.0F;
        return sprite;
    }

    /**
     * Wraps the child in a viewport no larger than the shorter screen side. The child is laid out
     * first so that its size is known. Example: screen 1080 by 1920, child 1200 by 900, maxScale
     * 0.8 give a viewport 1080 wide and 720 high whose scroll extent stays 1200 by 900.
     */
    public ScrollViewport scaleToFit(Widget child, float maxScale) {
        child.validateLayout();
        ScrollViewport viewport = this.createScrollViewport();
        float min = Math.min(SceneManager.getScreenWidth(), SceneManager.getScreenHeight());
        viewport.addActor(child);
        viewport.policyHeight = viewport.policyWidth = SizeRule.FROM_ITSELF;
        viewport.widthProperty.setFloat(Math.min(child.widthProperty.getFloatValue(), min));
        viewport.heightProperty.setFloat(Math.min(child.heightProperty.getFloatValue(), min) * maxScale);
        viewport.setExtent(child.widthProperty.getFloatValue(), child.heightProperty.getFloatValue());
        return viewport;
    }

    public LabelActor createSpacer() {
        // Plays guiSheet animation 15; createLoadingLabel returns the same.
        return new LabelActor(new AnimPlayer(this.guiSheet.getAnimSet(), 15));
    }

    /** The tile of the games list that stands for the player's statistics: the stats icon of the map lists' modes. */
    public LabelActor createStatsView() {
        return new LabelActor(this.iconSheet.getGob(328));
    }

    public Gob getUnitIcon() {
        return this.guiSheet.getGob(34);
    }

    public IconTextButton createToggleButton(Scene scene, ClickListener listener) {
        // A left-corner button, icon 26 and message 614, with the blue-to-green shader on while it
        // is enabled.
        IconTextButton label = this.createCenteredButton(scene, 26, 614, listener);
        this.setBlueToGreen(label, true);
        return label;
    }

    public DropdownHost createFrame(Scene scene, boolean roundedEdges) {
        return this.createDialogFrame(scene, roundedEdges, false);
    }

    public IconTextButton createButton(Scene scene, int iconId, String text, ClickListener listener) {
        // iconId -1 gives a LabelActor with no gob.
        Gob iconGob = iconId == -1 ? null : this.iconSheet.getGob(iconId);
        return this.createSpriteButton(scene, new LabelActor(iconGob), text, listener);
    }

    public ObjectListModel<BattleSettings.MapType> createListModeModel() {
        return new ObjectListModel<BattleSettings.MapType>(BattleSettings.MapType.all()) {
            @Override
            public Drawable2 getIcon() {
                // MAP shows icon 64, CUSTOM_STATS shows 328, and every other mode shows 65; the
                // icon follows the current selection on each call.
                BattleSettings.MapType mode = this.getSelected();
                int iconId = mode == BattleSettings.MapType.MAP ? 64 : mode == BattleSettings.MapType.CUSTOM_STATS ? 328 : 65;
                return UiFactory.getInstance2().iconSheet.getGob(iconId);
            }
        };
    }

    public DropdownHost createFrameWithShadow(Scene scene, boolean roundedEdges) {
        return this.createDialogFrame(scene, roundedEdges, true);
    }

    public IconTextButton createIconButton(Scene scene, int iconId, ClickListener listener) {
        return this.createButton(scene, iconId, null, listener);
    }

    public IconTextButton createActionButton(Scene scene, int iconId, String text, ClickListener listener) {
        // The frame and font follow textSize and imageSize, as createSizedButton reads them; the
        // icon is added afterwards and the content is aligned to the start.
        IconTextButton label = this.createSizedButton(scene, text, listener);
        this.setIcon(label, iconId);
        label.setAlignment(Alignment.MIN, Alignment.CENTER);
        return label;
    }

    public IconTextButton createImageButton(Scene scene, Drawable2 widget, String text, ClickListener listener) {
        return this.createSpriteButton(scene, new LabelActor(widget), text, listener);
    }

    public IconTextButton createSizedButton(Scene scene, String text, ClickListener listener) {
        // Frame 10 is used only when neither size is SMALL, otherwise 9. The font depends on
        // textSize alone: textSize DEFAULT with imageSize SMALL gives frame 9 with buttonFont.
        BoxFrame boxFrame = this.getImage(this.textSize != TextSize.SMALL && this.imageSize != TextSize.SMALL ? 10 : 9);
        return this.createTextButton(scene, text, listener, this.textSize == TextSize.SMALL ? this.baseFont : this.buttonFont, boxFrame);
    }

    public BitmapLabel createTextBlock(String text) {
        BitmapLabel label = new BitmapLabel(this.baseFont, text);
        // The size is set to zero on creation.
        label.setSizeInternal(0.0F, 0.0F);
        return label;
    }

    public IconTextButton createLinkButton(Scene scene, String text, ClickListener listener) {
        // A text-only button with no icon, its text aligned to the start.
        IconTextButton button = this.createButton(scene, -1, text, listener);
        button.setJustify(Alignment.MIN);
        return button;
    }

    public IconTextButton createIconTextButton(int iconId, String text, ClickListener listener) {
        // Built without a scene; the icon, if any, is fitted into 56 by 64.
        IconTextButton label = this.createPlainButton(text, listener);
        if (iconId != -1) {
            LabelActor label2 = new LabelActor(this.iconSheet.getGob(iconId));
            label2.sizeToFit(56.0F, 64.0F);
            label.setIcon(label2);
        }

        return label;
    }

    public BitmapLabel createTextWithWidth(String text, float lineWidth) {
        return new BitmapLabel(this.baseFont, text, lineWidth);
    }

    public IconTextButton createSpriteButton(Scene scene, LabelActor sprite, String text, ClickListener listener) {
        // imageSize LARGE gives a 120-high button (96 × 1.25), an 80-unit sprite and frame 8. Any
        // other size gives 96, 56 and frame 7. A null text is shown as empty, but the tag stays
        // null.
        boolean large = this.imageSize == TextSize.LARGE;
        float buttonHeight = 96.0F * (large ? 1.25F : 1.0F);
        int spriteSize = large ? 80 : 56;
        BoxFrame boxFrame = this.getImage(large ? 8 : 7);
        NinePatchLayout layout = this.getStateSprite(boxFrame, UiFactory.ButtonState.NORMAL).buildPatch();
        if (sprite != null) {
            sprite.sizeToFit((float) spriteSize, (float) spriteSize);
        }

        IconTextButton label3 = new IconTextButton(layout, sprite);
        this.applyButtonStates(label3, boxFrame);
        label3.setActionListener(listener);
        label3.setAlignment(Alignment.CENTER, Alignment.CENTER);
        label3.setText(text != null ? text : "");
        label3.setSceneAndTag(scene, text);
        label3.heightProperty.setFloat(buttonHeight);
        label3.policyHeight = SizeRule.FROM_ITSELF;
        return label3;
    }

    public IconTextButton createPlainButton(String text, ClickListener listener) {
        // Frame 7, text in baseFont aligned to the start, and a layout minimum height of 80.
        BoxFrame boxFrame = this.getImage(7);
        NinePatchLayout layout = this.getStateSprite(boxFrame, UiFactory.ButtonState.NORMAL).buildPatch();
        IconTextButton button = new IconTextButton(layout, this.baseFont, text);
        this.applyButtonStates(button, boxFrame);
        button.setAlignment(Alignment.MIN, Alignment.CENTER);
        button.setActionListener(listener);
        button.getLayout().minHeightLimit = 80.0F;
        return button;
    }

    public BitmapLabel createBlueLabel(String text) {
        BitmapLabel label = new BitmapLabel(this.fontGray, text);
        label.setSizeInternal(0.0F, 0.0F);
        return label;
    }

    public IconTextButton createMenuItem(Scene scene, int iconId) {
        return this.createSquareIconButton(scene, iconId, null);
    }

    public Widget createTitleBar() {
        // Plays iconSheet animation 0 at 54, 54 and shows only while ServerCommand.anyActivity is
        // set; createOverlay and createNotificationBar return the same.
        Widget label1 = new SceneActor(new AnimPlayer(this.iconSheet, 0));
        label1.resetWidthPolicy();
        label1.resetHeightPolicy();
        label1.xProperty.setFloat(54.0F);
        label1.yProperty.setFloat(54.0F);
        label1.alphaProperty.setInt(defaultAlpha);
        label1.visibleProperty.bind(ServerCommand.anyActivity);
        return label1;
    }

    /** The spinner that shows while a server command runs, over a scene's corner. */
    public Widget createOverlay() {
        return this.createTitleBar();
    }

    /** Same as createOverlay. */
    public Widget createNotificationBar() {
        return this.createTitleBar();
    }

    /**
     * Wraps at 60% of the screen width and shrinks to the text when it is narrower. On a 1000-wide
     * screen, text 400 wide gives width 400, and text 900 wide gives 600.
     */
    public BitmapLabel createWrappedText(String text) {
        float maxWidth = SceneManager.getScreenWidth() * 0.6F;
        BitmapLabel label1 = new BitmapLabel(this.baseFont, text, maxWidth);
        label1.setWidth(Math.min(label1.getTextWidth(), maxWidth));
        label1.setJustify(Alignment.CENTER);
        return label1;
    }

    /** Creates an icon button whose width equals its height. */
    public IconTextButton createSquareIconButton(Scene scene, int iconId, ClickListener listener) {
        IconTextButton button = this.createButton(scene, iconId, null, listener);
        // The width is copied from the height once, so a later change of height does not follow.
        button.widthProperty.setFloat(button.heightProperty.getFloatValue());
        button.policyWidth = SizeRule.FROM_ITSELF;
        return button;
    }

    public IconTextButton createExitButton(Scene scene, ClickListener listener) {
        return this.createCenteredButton(scene, 52, 627, listener);
    }

    /**
     * Adds a tinted overlay at alpha 100, centres the text and pads it by half a line height and a
     * space width.
     */
    public BitmapLabel styleTextBlock(BitmapLabel text) {
        TintedActor label2 = new TintedActor(8438015);
        label2.alphaProperty.setInt(100);
        text.setJustify(Alignment.CENTER);
        text.overlay = label2;
        text.setPaddingSides(this.halfLineHeight, this.spaceWidth, this.halfLineHeight, this.spaceWidth);
        return text;
    }

    public BoxFrame getImage(int imageId) {
        // A frame of guiSheet's animation set; its values, read per ButtonState by getStateSprite,
        // are the sprite indexes of a button's states.
        return this.guiSheet.getAnimSet().getFrame(imageId);
    }

    public IconTextButton createSocialButton(Scene scene, LoginMethod network, int iconId, String text) {
        // Built with no click listener; applySocialIcon then restyles it for the network.
        IconTextButton button = this.createButton(scene, iconId, text, null);
        this.applySocialIcon(button, network);
        return button;
    }

    public void loadHeadingFont() {
        this.headingFont = AssetCache.getCachedAtlas("fonts/heading_page_blue_gradient.rsc");
        this.headingFont.setUpperCaseForced(true);
    }

    public IconTextButton createAccountButton(Scene scene, ClickListener listener) {
        // The listener is attached after construction, since the builder is given null. The button
        // is placed on the right through setPositionState and takes hot key 7.
        IconTextButton label = this.createIconLabelButton(scene, this.iconSheet.getAnim(18), this.getMessageText(243), null);
        this.setPositionState(scene, label, Alignment.MAX);
        label.setActionListener(listener);
        label.setHotKey(7);
        return label;
    }

    public void loadButtonFont() {
        // Must run before loadTextFonts: that method calls setFontScale, which writes to
        // buttonFont for every setting except 3.
        this.buttonFont = AssetCache.getCachedAtlas("fonts/button_label_blue_glow.rsc");
        this.buttonLabelHeight = this.buttonFont.getEffectiveAdvance();
    }

    public IconTextButton createBackButton(Scene scene, ClickListener listener) {
        return this.createCenteredButton(scene, 44, 111, listener);
    }

    public void loadTextFonts() {
        this.baseFont = AssetCache.getCachedAtlas("fonts/text_generaluse_white.rsc");
        this.profileFont = AssetCache.getCachedAtlas("fonts/profile_digit.rsc");
        // Applies the saved font size setting to buttonFont right after the text fonts load.
        this.setFontScale(this.canvas.settings.fontSize);
    }

    public Gob getUnitTypeBackground() {
        // Loaded on first use and cached, so only the first call pays for reading the file.
        if (this.unitTypeBackground == null) {
            this.unitTypeBackground = AssetLoader.createModel("gui/unit_type_background.rsc").getGob(0);
        }

        return this.unitTypeBackground;
    }

    public void loadGuiSheet() {
        this.guiSheet = AssetCache.getCachedModel("gui/gui.rsc");
        // These three default patches, and the arrow images below, fill fields that this class
        // inherits.
        this.buttonNormalImage = this.guiSheet.getGob(69).getPatchDefault();
        this.buttonPressedImage = this.guiSheet.getGob(70).getPatchDefault();
        this.buttonDisabledImage = this.guiSheet.getGob(68).getPatchDefault();
        // Gobs 58 and 62 are each used twice: with the gob set as source for the two frames, and
        // as plain default patches for the glow fields.
        this.dialogFrame = this.createSpriteFrom(this.guiSheet.getGob(62));
        this.panelFrame = this.createSpriteFrom(this.guiSheet.getGob(58));
        this.tabCorner = this.guiSheet.getAnim(61).buildPatch();
        this.tabBackground = this.guiSheet.getAnim(60).buildPatch();
        this.dateBackground = this.guiSheet.getAnim(59).buildPatch();
        this.dateBanner = this.guiSheet.getAnim(57).buildPatch();
        this.primaryGlowPatch = this.guiSheet.getGob(58).getPatchDefault();
        this.secondaryGlowPatch = this.guiSheet.getGob(62).getPatchDefault();
        // Taken from gob 4, the same sprite that createDivider draws.
        this.dividerWidth = this.guiSheet.getGob(4).height;
        this.leftArrowImage = this.guiSheet.getGob(71).getPatchDefault();
        this.rightArrowImage = this.guiSheet.getGob(55).getPatchDefault();
    }

    public ScaledSprite createEmptyPanel() {
        return new ScaledSprite();
    }

    public IconTextButton createHomeButton(Scene scene, ClickListener listener) {
        return this.createCenteredButton(scene, 40, 226, listener);
    }

    public void loadIapSheet() {
        this.iapSheet = AssetCache.getCachedModel("gui/iap.rsc");
    }

    public IconTextButton createArchiveButton(Scene scene, final Game game) {
        // The icon and text are chosen from game.archived when the button is built, but the click
        // reads it again. The scene is removed first. Archiving sends its request at once, while
        // taking a game out of the archives goes through a confirmation dialog.
        return this.createActionButton(scene, game.archived ? 36 : 35, this.getMessageText(game.archived ? 1127 : 1129), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget target) {
                scene.remove();
                if (!game.archived) {
                    scene.trackEvent("ARCHIVE_GAME");
                    (new ArchiveToggleRequest(game.gameId, true)).execute();
                } else {
                    scene.trackEvent("REMOVE_GAME_FROM_ARCHIVES");
                    SceneManager.push(new RemoveGameFromArchivesConfirmationDialogScene(game, null));
                }
            }

        });
    }

    public IconTextButton createDeleteButton(Scene scene, ClickListener listener) {
        IconTextButton label = this.createButton(scene, 80, null, listener);
        label.setJustify(Alignment.MAX);
        return label;
    }

    public void loadIconSheet() {
        this.iconSheet = AssetCache.getCachedModel("gui/icons.rsc");
    }

    public Spinner createLanguageSpinner(Scene scene) {
        Spinner label = this.createSpinner(scene);
        // The values are Visibility.textIds, shown through the translation formatter. Message 1058
        // with a colon appended serves as the spinner's tag and as its change label.
        NumberListModel languages = new NumberListModel(Visibility.textIds);
        languages.setFormatter(this.canvas.translation);
        label.setModel(languages);
        label.measureAll();
        WrappedTextLabel label2 = this.createLabel(this.getLocalizedText(1058));
        label.setSceneAndTag(scene, label2.getRawText());
        label.setChangeListener(label2);
        return label;
    }

    public IconTextButton createPlayButton(Scene scene, ClickListener listener) {
        return this.createIconLabelButton(scene, this.iconSheet.getAnim(13), this.getMessageText(863), listener);
    }

    public void loadImageSheet() {
        this.imageSheet = AssetCache.getCachedModel("gui/images.rsc");
    }

    public Spinner createLoggedPlayerSpinner(Scene scene) {
        Spinner label = this.createSpinner(scene);
        // Runs from 0 to the logged player's level in steps of 1, read when the spinner is built.
        label.setModel(new NumberRangeModel(0, this.canvas.loggedPlayer.level, 1));
        label.measureAll();
        WrappedTextLabel label1 = this.createLabel(this.getLocalizedText(152));
        label.setSceneAndTag(scene, label1.getRawText());
        label.setChangeListener(label1);
        return label;
    }

    public InGameScene getInGameScene(Game game) {
        // Created on the first call and cached, so game is used only then; later calls return the
        // same scene whatever game they pass.
        if (this.inGameScene == null) {
            this.inGameScene = new PlaceholderInGameScene(game);
        }

        return this.inGameScene;
    }

    public IconTextButton createCloseButton(Scene scene) {
        // A right-corner dismiss button that runs the scene's back-key handler.
        return this.createDismissButton(scene, scene.createBackKeyHandler());
    }

    /** An editor's way back: the corner button (and the back key) that leaves it through its close, which keeps its edits. */
    public IconTextButton createBackground(Scene scene) {
        return this.createDismissButton(scene, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget target) {
                scene.close();
            }
        });
    }

    public String formatSigned(int value) {
        // Zero counts as positive here: 0 gives "+0", 5 gives "+5" and -3 gives "-3".
        return (value >= 0 ? new StringBuilder().append("+") : new StringBuilder()).append(value).toString();
    }

    /**
     * Splits the text into plain labels and link buttons in reading order. Example: "Read <a
     * href='copy:ABC'>code</a> now" gives the label "Read ", a button "code" whose href is
     * "copy:ABC", then the label " now".
     */
    public Widget createRichText(Scene scene, String text, Alignment align) {
        // resetSizeMode inside the loop sets textSize and imageSize back to DEFAULT, so this SMALL
        // lasts only until the first part is added.
        this.textSize = TextSize.SMALL;
        Widget container = new Widget(new VerticalStack().setHorizontalAnchor(Alignment.CENTER));
        container.policyWidth = SizeRule.FROM_PARENT;
        container.layoutWeightX = 1.0F;
        container.setPaddingSides(0.0F, 0.0F, 0.0F, 0.0F);
        String[] parts = StringUtils.splitByString(text, "<a href=");

        for (int i = 0; i < parts.length; ++i) {
            String currentPart = parts[i];
            if (i != 0) {
                // The first character of a part is taken as its quote. In "'copy:ABC'>code</a>
                // now" the closing quote is at 9, the href is "copy:ABC", the text starts at 11
                // past the quote and '>', and "</a>" is found at 15.
                int endQuoteIndex = currentPart.indexOf(currentPart.charAt(0), 1);
                if (endQuoteIndex != -1) {
                    String href = currentPart.substring(1, endQuoteIndex);
                    int textStart = endQuoteIndex + 2;
                    int textEnd = currentPart.indexOf("</a>", textStart);
                    // When the closing quote or "</a>" is missing, the whole part, href included,
                    // falls through as plain text.
                    if (textEnd != -1) {
                        String linkText = currentPart.substring(textStart, textEnd);
                        currentPart = currentPart.substring(textEnd + 4);
                        this.appendRichPart(scene, container, href, linkText);
                    }
                }
            }

            this.resetSizeMode();
            // A label is added for every part, even an empty one, after that part's link button.
            BitmapLabel starLabel = new BitmapLabel(this.baseFont, currentPart);
            starLabel.setJustify(align);
            container.addChild(starLabel);
        }

        return container;
    }

    @Override
    public MenuHost createButtonInstance(String text) {
        // tabCorner is the host's own image and panelFrame its first image, with padding from each
        // one's outer margin. The header uses the animation 56 patch with the text in headingFont.
        MenuHost host = new MenuHost(this.tabCorner);
        host.getFallbackView().setPadding(this.tabCorner.outerMargin);
        host.setFirstImage(this.panelFrame);
        host.setPadding(this.panelFrame.outerMargin);
        NinePatchLayout label2 = this.guiSheet.getAnim(56).buildPatch();
        LongTextButton header = new LongTextButton(label2, this.headingFont, text);
        host.setPopup(header);
        return host;
    }

    public IconTextButton createDismissButton(Scene scene, ClickListener listener) {
        // A right-corner button, icon 28 and message 155, with hot key 8.
        IconTextButton button = this.createRightButton(scene, 28, 155, listener);
        button.setHotKey(8);
        return button;
    }

    /** The text of the id, as a tab's title. */
    public String formatCount(int textId) {
        return getMessageText(textId);
    }

    /** A number as shown on the board. */
    public String formatNumber(int value) {
        return String.valueOf(value);
    }

    public String formatPositive(int value) {
        // Unlike formatSigned, 0 gets no sign: 0 gives "0" and 4 gives "+4".
        return (value > 0 ? new StringBuilder().append("+") : new StringBuilder()).append(value).toString();
    }

    public IconTextButton createEditButton(Scene scene, ClickListener listener) {
        return this.createCenteredButton(scene, 16, 699, listener);
    }

    public void resetSizeMode() {
        // Both sizes go back to DEFAULT together.
        this.imageSize = this.textSize = TextSize.DEFAULT;
    }

    @Override
    public IconTextButton createDialog(Scene scene, Alignment edgeSide, Drawable2 image, String id, ClickListener actionListener) {
        return this.createDialogWithLayout(scene, edgeSide, Alignment.CENTER, image, id, actionListener);
    }

    public IconTextButton createIconLabelButton(Scene scene, Drawable2 sprite, String id, ClickListener actionListener) {
        // The icon gets 24 units of top padding and is grown by 24. On screens where initStyles
        // set extraOffsetY, the button is also made that much taller and stacks its content over a
        // gap of that height. It ends up bound to the scene's bottom edge.
        IconTextButton button = this.createImageButton(scene, sprite, id, actionListener);
        button.alignYToPointer = true;
        button.alignXToPointer = false;
        Widget icon = button.getIcon();
        if (icon instanceof LabelActor) {
            LabelActor iconActor = (LabelActor) icon;
            iconActor.padding.top = 24.0F;
            iconActor.needsRelayout = false;
            iconActor.heightProperty.increment(24.0F);
            button.relayoutSoon();
        }

        if (extraOffsetY > 0.0F) {
            button.setSizeInternal(button.widthProperty.getFloatValue(), button.heightProperty.getFloatValue() + extraOffsetY);
            button.setLayout(new VerticalStack(Alignment.CENTER, Alignment.MIN));
            button.addGap(1.0F, extraOffsetY);
        }

        this.setBottomPosition(scene, button, Alignment.MAX);
        return button;
    }

    public int getFontHeight() {
        // The height of the NORMAL state sprite of the corner frame chosen for MIN.
        return this.getStateSprite(this.getCornerImage(Alignment.MIN), UiFactory.ButtonState.NORMAL).height;
    }

    /**
     * aspectRatio works as a slot across the screen and is compared exactly. With a 1000-wide
     * screen, a 100-wide button, a space width of 10 and no extra offset: 0 gives 0, 0.25 gives
     * 110, 0.5 gives 450, 0.75 gives 790, and any other value gives 900.
     */
    public void alignToPosition(Scene scene, IconTextButton button, float aspectRatio) {
        this.setPositionState(scene, button, Alignment.MIN);
        // On wider screens the start offset is extraOffsetX, which is 0 unless initStyles set it.
        float x = SceneManager.getInstance().isScreenWider() ? extraOffsetX : 0.0F;
        FloatProperty xProperty = button.xProperty;
        if (aspectRatio != 0.0F) {
            if (aspectRatio == 0.25F) {
                x += button.widthProperty.getFloatValue() + this.spaceWidth;
            } else if (aspectRatio == 0.5F) {
                x = SceneManager.getScreenWidth() / 2.0F - button.widthProperty.getFloatValue() / 2.0F;
            } else if (aspectRatio == 0.75F) {
                x = SceneManager.getScreenWidth() - x - button.widthProperty.getFloatValue() * 2.0F - this.spaceWidth;
            } else {
                x = SceneManager.getScreenWidth() - x - button.widthProperty.getFloatValue();
            }
        }

        xProperty.setFloat(x);
    }

    @Override
    public IconTextButton createDialogWithLayout(Scene scene, Alignment edgeTop, Alignment edgeSide, Drawable2 image, String id, ClickListener actionListener) {
        // The frame comes from borderFrameMap; the button takes the size of its normal patch and
        // keeps that size.
        BoxFrame boxFrame = this.getBorderImage(edgeTop, edgeSide);
        NinePatchLayout layout = this.getStateSprite(boxFrame, UiFactory.ButtonState.NORMAL).buildPatch();
        IconTextButton button = new IconTextButton(layout, new LabelActor(image));
        this.applyButtonStates(button, boxFrame);
        button.setAlignment(Alignment.CENTER, Alignment.CENTER);
        this.setDefaultAlpha(button);
        this.setPositionState(scene, button, edgeTop);
        button.setSizeInternal(layout.totalWidth, layout.totalHeight);
        button.setPolicies(SizeRule.FROM_ITSELF, SizeRule.FROM_ITSELF);
        button.setActionListener(actionListener);
        button.visibleProperty.bind(scene.visibleFlag);
        button.setSceneAndTag(scene, id);
        // Clears the bit with value 4, the bit setLargeSize sets.
        button.layoutFlags &= -5;
        button.active = false;
        button.alignXToPointer = true;
        return button;
    }

    public NinePatchSprite getStateSprite(BoxFrame boxFrame, UiFactory.ButtonState state) {
        // The state's ordinal indexes the frame's values, so the order of ButtonState must match
        // the order of a frame's values.
        int value = boxFrame.getFrameValue(state.ordinal());
        return this.guiSheet.getAnim(value);
    }

    public final IconTextButton createCenteredButton(Scene scene, int iconId, int textId, ClickListener listener) {
        // Anchors at MIN, the left corner, despite the name; the message id becomes both the text
        // and the tag.
        return this.createAlert(scene, Alignment.MIN, this.iconSheet.getAnim(iconId), this.getMessageText(textId), listener);
    }

    public void setFadeAlpha(IconTextButton button, int alphaValue, boolean useFade) {
        // Fading goes from alphaValue up to 255 over 1000 and is not restarted while a fade runs;
        // without fading the alpha snaps to 255.
        if (useFade) {
            if (!button.alphaProperty.isAnimating()) {
                button.alphaProperty.animate(alphaValue, 255, 1000);
            }
        } else {
            button.alphaProperty.setInt(255);
        }
    }

    public IconTextButton createSplitSprite(NinePatchSprite normal, NinePatchSprite pressed) {
        // The normal sprite is the content and the pressed sprite the button's own overlay; the
        // spinner arrows are built this way.
        IconTextButton label1 = new IconTextButton(new LabelActor(normal));
        label1.selfOverlay = new LabelActor(pressed);
        return label1;
    }

    public final IconTextButton createRightButton(Scene scene, int iconId, int textId, ClickListener listener) {
        return this.createAlert(scene, Alignment.MAX, this.iconSheet.getAnim(iconId), this.getMessageText(textId), listener);
    }

    public void setBlueToGreen(IconTextButton label, boolean useShader) {
        this.applyShader(label, ShaderType.BLUE_TO_GREEN, useShader);
    }

    public NumberListModel createStarRow() {
        return new NumberListModel(levelIds);
    }

    public IconTextButton createLabelButton(Scene scene, String text) {
        // A check box in baseFont with guiSheet animations 21 and 22 as its box images.
        return this.createCheckBox(scene, text, this.guiSheet.getAnim(21), this.guiSheet.getAnim(22));
    }

    public Spinner createFrameSpinner(Scene scene) {
        Spinner label = this.createSpinner(scene);
        NumberListModel sliderModel = new NumberListModel(sliderIds);
        sliderModel.setFormatter(this.canvas.translation);
        label.setModel(sliderModel);
        label.measureAll();
        return label;
    }

    public void setBlueToRed(IconTextButton label, boolean useShader) {
        this.applyShader(label, ShaderType.BLUE_TO_RED, useShader);
    }

    public IconTextButton createCheckBox(Scene scene, String text, Drawable2 box, Drawable2 checkbox) {
        return this.createCheckBoxFrame(scene, text, this.baseFont, box, checkbox);
    }

    public NumberListModel createPlanetSprite() {
        // Values come from MapFilter.orderLabelIds, shown through the translation formatter.
        NumberListModel model = new NumberListModel(MapFilter.orderLabelIds);
        model.setFormatter(this.canvas.translation);
        return model;
    }

    /**
     * Turning the shader on tints only the background: the label and the icon are reset to
     * DEFAULT. The base background is saved in the checked slot the first time, and the focused
     * background is shown. Turning it off, or passing true for a disabled button, restores only
     * once a background was saved; otherwise nothing changes.
     */
    public void applyShader(IconTextButton button, ShaderType shaderType, boolean useShader) {
        if (useShader && button.enabledProperty.getBoolean()) {
            button.shader = this.canvas.getCachedShader(shaderType);
            Widget label = button.getLabel();
            CalneNixCanvas calneNixCanvas = this.canvas;
            ShaderType defaultShader = ShaderType.DEFAULT;
            label.shader = calneNixCanvas.getCachedShader(defaultShader);
            Widget icon = button.getIcon();
            if (icon != null) {
                icon.shader = this.canvas.getCachedShader(defaultShader);
            }

            if (button.getCheckedBackground() == null) {
                button.setCheckedBackground(button.getBaseBackground());
            }

            button.setMainImage(button.getDetailedBackground());
        } else if (button.getCheckedBackground() != null) {
            button.shader = null;
            button.getLabel().shader = null;
            Widget icon = button.getIcon();
            if (icon != null) {
                icon.shader = null;
            }

            button.setMainImage(button.getCheckedBackground());
        }
    }

    public IconTextButton createCheckBoxWith(Scene scene, String text, MarkupFont font) {
        // The same box images as createLabelButton, with the font chosen by the caller.
        return this.createCheckBoxFrame(scene, text, font, this.guiSheet.getAnim(21), this.guiSheet.getAnim(22));
    }

    public NumberListModel createRankSprite() {
        NumberListModel model = new NumberListModel(rankIds) {
            @Override
            public String getText() {
                int index = this.getSelectedIndex();
                if (index == 9) {
                    return "\u2856";
                } else {
                    return index == 10 ? "\u2857" : super.getText();
                }
            }

            @Override
            public Drawable2 getIcon() {
                return this.iconAt(this.indexOfSelected());
            }

            @Override
            public Drawable2 iconAt(int pos) {
                // Compares the value at pos, not the index: values 9 and 10 show icons 110 and 81,
                // and the rest use the default.
                int remaining = this.getNumbers()[pos];
                if (remaining == 9) {
                    return UiFactory.getInstance2().iconSheet.getGob(110);
                } else {
                    return remaining == 10 ? UiFactory.getInstance2().iconSheet.getGob(81) : super.iconAt(pos);
                }
            }
        };
        return model;
    }

    public void setPositionState(Scene scene, IconTextButton button, Alignment position) {
        // MAX and CENTER bind x to the scene's width or half width in both directions; any other
        // position pins x to 0. anchorX then records the side.
        if (position == Alignment.MAX) {
            button.xProperty.bindBidirectional(scene.dynamicWidth);
        } else if (position == Alignment.CENTER) {
            button.xProperty.bindBidirectional(scene.dynamicHalfWidth);
        } else {
            button.xProperty.setFloat(0.0F);
        }

        button.anchorX = position;
    }

    public IconTextButton createCheckBoxFrame(Scene scene, String text, MarkupFont font, Drawable2 box, Drawable2 checkbox) {
        // Appends one space unless the text is empty: "Sound" gives "Sound " and "" stays "".
        String labelText = (new StringBuilder()).append(text).append(text.length() == 0 ? "" : " ").toString();
        IconTextButton label2 = new IconTextButton(font, labelText);
        label2.setColors(box, checkbox);
        label2.setScene(scene);
        label2.setDebugTag("CheckBox");
        label2.appendDebugTag(labelText);
        label2.validateLayout();
        label2.resetWidthPolicy();
        // One border widget serves as both overlays.
        label2.selfOverlay = label2.topOverlay = this.createBorder();
        // A focused or pressed box draws its border under its box and label, as a spinner does, not over them.
        label2.drawTopWhenChecked = label2.drawTopWhenDetailed = true;
        return label2;
    }

    public NumberListModel createThemeSprite() {
        NumberListModel model = new NumberListModel(themeImageIds);
        model.setFormatter(this.canvas.translation);
        // Six icons for six values, position by position; the first value has none.
        model.setIcons(new Drawable2[]{null, Terrain.SPRING.getIcon(), Terrain.WINTER.getIcon(), Terrain.MARS.getIcon(), Terrain.VOLCANO.getIcon(), Terrain.OASIS.getIcon()});
        return model;
    }

    public void setBottomPosition(Scene scene, IconTextButton button, Alignment bottomPosition) {
        if (bottomPosition == Alignment.MAX) {
            button.yProperty.bindBidirectional(scene.dynamicHeight);
        } else if (bottomPosition == Alignment.CENTER) {
            button.yProperty.bindBidirectional(scene.dynamicHalfHeight);
        } else {
            // For MIN, y is the height of guiSheet gob 33, not 0.
            button.yProperty.setFloat(this.guiSheet.getGob(33).height);
        }

        button.anchorY = bottomPosition;
    }

    /**
     * A corner button whose x follows the chosen edge and whose y is bound to the scene height,
     * anchored at the bottom. When initStyles set extraOffsetY, the button grows by that much and
     * stacks its icon under a spacer of that height.
     */
    @Override
    public IconTextButton createAlert(Scene scene, Alignment edgeSide, Drawable2 image, String id, ClickListener actionListener) {
        BoxFrame boxFrame = this.getCornerImage(edgeSide);
        LabelActor label = new LabelActor(image);
        NinePatchLayout layout = this.getStateSprite(boxFrame, UiFactory.ButtonState.NORMAL).buildPatch();
        IconTextButton button = new IconTextButton(layout, this.buttonFont, "", label);
        this.applyButtonStates(button, boxFrame);
        if (edgeSide == Alignment.MIN) {
            button.xProperty.setFloat(0.0F);
        } else if (edgeSide == Alignment.CENTER) {
            button.xProperty.bindBidirectional(scene.dynamicHalfWidth);
        } else {
            button.xProperty.bindBidirectional(scene.dynamicWidth);
        }

        if (extraOffsetY > 0.0F) {
            button.setLayout(new VerticalStack());
            button.addVerticalSpacer(extraOffsetY);
        }

        button.yProperty.bindBidirectional(scene.dynamicHeight);
        button.alignYToPointer = true;
        button.setSizeInternal(layout.totalWidth, layout.totalHeight + extraOffsetY);
        button.setPolicies(SizeRule.FROM_ITSELF, SizeRule.FROM_ITSELF);
        button.setAlignment(Alignment.CENTER, Alignment.CENTER);
        button.setAnchors(edgeSide, Alignment.MAX);
        button.setActionListener(actionListener);
        button.validateLayout();
        button.getLayout().fixedWidth = true;
        button.setSceneAndTag(scene, id);
        button.visibleProperty.bind(scene.visibleFlag);
        button.inactive = true;
        button.layoutFlags &= -5;
        button.active = false;
        // A third of the width widens the button's extras. A 90-wide button gives 30, passed as
        // the third argument for MIN, and as the third with its negative as the first for MAX;
        // CENTER passes zeros.
        float extraWidth = button.widthProperty.getFloatValue() / 3.0F;
        if (edgeSide == Alignment.MIN) {
            button.setExtras(0.0F, -0.0F, extraWidth, 0.0F);
        } else if (edgeSide == Alignment.MAX) {
            button.setExtras(-extraWidth, -0.0F, extraWidth, 0.0F);
        } else {
            button.setExtras(0.0F, -0.0F, 0.0F, 0.0F);
        }

        this.setDefaultAlpha(button);
        return button;
    }

    public IconTextButton createQuitButton(Scene scene, ClickListener listener) {
        IconTextButton label = this.createButton(scene, 73, null, listener);
        label.setJustify(Alignment.MIN);
        return label;
    }

    public ObjectListModel<BattleSettings.CardKind> createRatingBar(final NumberListModel model) {
        ObjectListModel<BattleSettings.CardKind> model2 = new ObjectListModel<BattleSettings.CardKind>(BattleSettings.CardKind.values()) {
            @Override
            public String getText() {
                // The other model is read on each call: when its selected index passes
                // isValidPlayerCount, the kind's name is shown, otherwise "*".
                return MapFilter.isValidPlayerCount(model.getSelectedIndex()) ? this.getSelected().name() : "*";
            }
        };
        return model2;
    }

    public void setDefaultAlpha(IconTextButton label) {
        // getIcon must not be null; every caller here builds its button with a LabelActor icon.
        label.getIcon().alphaProperty.setInt(overlayAlpha);
    }

    public IconTextButton createTextButton(Scene scene, String text, ClickListener listener, MarkupFont font, BoxFrame boxFrame) {
        // The frame and font come from the caller; the four non-normal states come from the same
        // frame.
        NinePatchLayout layout = this.getStateSprite(boxFrame, UiFactory.ButtonState.NORMAL).buildPatch();
        IconTextButton button = new IconTextButton(layout, font, text);
        this.applyButtonStates(button, boxFrame);
        button.setSceneAndTag(scene, text);
        button.setAlphaValueDisabled(89);
        button.setAlignment(Alignment.CENTER, Alignment.CENTER);
        button.setAlphaWhenDisabled(false);
        button.setActionListener(listener);
        return button;
    }

    public Spinner createSpinner(Scene scene) {
        // The left arrow uses animations 24 and 27 and the right arrow 26 and 28, with a middle
        // patch of 25; the debug tags mark which side each arrow is on.
        IconTextButton label = this.createSplitSprite(this.guiSheet.getAnim(24), this.guiSheet.getAnim(27));
        IconTextButton label2 = this.createSplitSprite(this.guiSheet.getAnim(26), this.guiSheet.getAnim(28));
        label.setSceneAndTag(scene, "[<]Spinner");
        label2.setSceneAndTag(scene, "Spinner[>]");
        NinePatchSprite middle = this.guiSheet.getAnim(25);
        Spinner label3 = new Spinner(label, label2, middle.buildPatch(), this.baseFont, "88888888");
        label3.overlay = this.createBorder();
        label3.setScene(scene);
        return label3;
    }

    public void setOptionalBackground(OverlayPanel label, boolean useLayout) {
        NinePatchSprite sprite = this.guiSheet.getAnim(59);
        // Without a layout the main image is cleared.
        label.setMainImage(useLayout ? sprite.buildPatch() : null);
    }

    public Margin getBorderLayout() {
        return this.tabBackground.outerMargin;
    }

    public Spinner createMissionSpinner(Scene scene, final Category category) {
        Spinner label = this.createSpinner(scene);
        KeySet keySet = new KeySet();
        // The keys are fixed when the spinner is built: for a campaign 0 to getMaxMissionIndex
        // inclusive, otherwise one key per level in the category.
        if (category.isCampaign()) {
            for (int i = 0; i < this.canvas.settings.getMaxMissionIndex() + 1; ++i) {
                keySet.add(i);
            }
        } else {
            int levelCount = LevelRegistry.countLevels(category);
            for (int i = 0; i < levelCount; ++i) {
                keySet.add(i);
            }
        }

        label.setModel(new NumberListModel(keySet) {
            @Override
            public String getText() {
                // Campaign text reads the setting again on each call: index 2 with a maximum index
                // of 9 shows "Mission 3/10". Other categories show "2/5: " and the map name for
                // index 1 of five levels.
                if (category.isCampaign()) {
                    return "Mission " + (this.getSelectedIndex() + 1) + "/" + (canvas.settings.getMaxMissionIndex() + 1);
                } else {
                    List levels = LevelRegistry.listLevels(category);
                    int selected = this.getSelectedIndex();
                    MapInfo mapInfo = (MapInfo) levels.get(selected);
                    return selected + 1 + "/" + levels.size() + ": " + mapInfo.name;
                }
            }

        });
        label.measureAll();
        return label;
    }

    public void setOptionalTexture(OverlayPanel label, boolean useLayout) {
        label.setFirstImage(useLayout ? this.dialogFrame : null);
        // Without a layout both the frame and its padding are removed, the padding becoming
        // Margin.NONE.
        label.setPadding(useLayout ? this.dialogFrame.outerMargin : Margin.NONE);
    }

    @Override
    public String getMessageText(int id) {
        // Every text lookup of this class passes through here or through canvas.getText directly.
        return this.canvas.getText(id);
    }

    /** The platform's text editor. */
    public TextEditor getTextEditor() {
        return AppInstance.getInstance().getTextEditor();
    }

    /** A frame with a title header, as createButtonInstance builds it. */
    public MenuHost createTitledPanel(String title) {
        return this.createButtonInstance(title);
    }

    /** The divider sprite of the GUI sheet, stretched across the width it is given. */
    public LabelActor createDivider() {
        LabelActor divider = new LabelActor(this.guiSheet.getGob(4));
        divider.layoutWeightX = 1.0F;
        return divider;
    }

    /** Same as createDivider. */
    public LabelActor createSeparator() {
        return this.createDivider();
    }

    /** Same as createImageButton: a button showing an animated sprite over its text. */
    public IconTextButton createAnimButton(Scene scene, NinePatchSprite sprite, String text, ClickListener listener) {
        return this.createImageButton(scene, sprite, text, listener);
    }

    /** A button at the top of the board, as createAnimButton makes it, on the right edge. */
    public IconTextButton createAnimIconButton(Scene scene, NinePatchSprite sprite, String text, ClickListener listener) {
        IconTextButton button = this.createAnimButton(scene, sprite, text, listener);
        this.setPositionState(scene, button, Alignment.MAX);
        return button;
    }

    /** A sprite button, as createSpriteButton builds it, for a single image. */
    public IconTextButton createSmallButton(Scene scene, Gob image, String text, ClickListener listener) {
        return this.createSpriteButton(scene, new LabelActor(image), text, listener);
    }

    /** Same as createSpacer: the animated loading sprite. */
    public LabelActor createLoadingLabel() {
        return this.createSpacer();
    }

    /** Same as createSquareIconButton. */
    public IconTextButton createToolButton(Scene scene, int iconId, ClickListener listener) {
        return this.createSquareIconButton(scene, iconId, listener);
    }

    /** Same as createDialogWithLayout. */
    public IconTextButton createAlignedIconButton(Scene scene, Alignment edgeTop, Alignment edgeSide, Drawable2 image, String text, ClickListener listener) {
        return this.createDialogWithLayout(scene, edgeTop, edgeSide, image, text, listener);
    }

    /** Same as createMissionSpinner. */
    public Spinner createMapSpinner(Scene scene, Category category) {
        return this.createMissionSpinner(scene, category);
    }

    /** Same as getImage: the box frame whose values name a button's state sprites. */
    public BoxFrame getStateFrame(int imageId) {
        return this.getImage(imageId);
    }

    /** Same as applyBackground: a list row's selection box. */
    public void attachDebugDrawer(ChildOverlay overlay) {
        this.applyBackground(overlay);
    }

    /** Same as applyBackground. */
    public void register(ChildOverlay overlay) {
        this.applyBackground(overlay);
    }

    /** Same as getMessageText; the map editor names it scale. */
    public String scale(int id) {
        return this.getMessageText(id);
    }

    /** Same as getMessageText. */
    public String getCaption(int id) {
        return this.getMessageText(id);
    }

    /** The text as a sentence, ending with a period. */
    public String getSentence(int id) {
        return this.getPeriodText(id);
    }

    /** The text in the styled markup that TextBuilder.styled gives. */
    public String getStyledString(int id) {
        return TextBuilder.styled(this.getMessageText(id));
    }

    /** Same as getCanvas: the session's canvas, with its logged player. */
    public static CalneNixCanvas getSession() {
        return getCanvas();
    }

    /** Same as setBlueToGreen. */
    public void setHighlighted(IconTextButton button, boolean highlighted) {
        this.setBlueToGreen(button, highlighted);
    }

    /** Same as setBlueToGreen. */
    public void setButtonHighlighted(IconTextButton button, boolean highlighted) {
        this.setBlueToGreen(button, highlighted);
    }

    /** Same as setBlueToGreen. */
    public void setButtonActive(IconTextButton button, boolean active) {
        this.setBlueToGreen(button, active);
    }

    /** Same as applySocialIcon. */
    public void registerLoginButton(IconTextButton button, LoginMethod method) {
        this.applySocialIcon(button, method);
    }

    /** Same as createLabel. */
    public WrappedTextLabel createWrappedLabel(String value) {
        return this.createLabel(value);
    }

    /** Same as createLabel. */
    public WrappedTextLabel createTextLabel(String value) {
        return this.createLabel(value);
    }

    /** Same as createScrollViewport. */
    public ScrollViewport createScrollPane() {
        return this.createScrollViewport();
    }

    /** Same as scaleToFit. */
    public ScrollViewport createScrollView(Widget child, float maxScale) {
        return this.scaleToFit(child, maxScale);
    }

    /** A blank row of itemSpacing height, between the rows of a panel. */
    public Gap getSpacer() {
        // A new gap on each call, zero wide and itemSpacing high.
        return new Gap(0.0F, this.itemSpacing);
    }

    /** Gap between the entries of a list. */
    public float getItemSpacing() {
        return this.itemSpacing;
    }

    /** Same as getItemSpacing. */
    public float getListSpacing() {
        return this.itemSpacing;
    }

    /** Same as getMessageText. */
    public String getText(int id) {
        return this.getMessageText(id);
    }

    /** Same as getMessageText. */
    public String getString(int id) {
        return this.getMessageText(id);
    }

    /** Same as getMessageText. */
    public String getMessage(int id) {
        return this.getMessageText(id);
    }

    /** Same as getMessageText. */
    public String getLabelText(int id) {
        return this.getMessageText(id);
    }

    public WrappedTextLabel createStandardLabel(String value) {
        return this.createLabel(value);
    }

    public Spinner createTimeSpinner(Scene scene, final String unit) {
        Spinner label = this.createSpinner(scene);
        KeySet keySet = new KeySet();
        keySet.add(0);

        int value;
        // Adds 1500 to 3000 in steps of 100 after 0, which makes seventeen keys in all.
        for (value = 1500; value <= 3000; value += 100) {
            keySet.add(value);
        }

        label.setModel(new NumberListModel(keySet) {
            @Override
            public String getText() {
                int selected = this.getSelectedIndex();
                return selected == 0 ? unit : (new StringBuilder()).append("").append(selected).toString();
            }

        });
        label.measureAll();
        return label;
    }

    /**
     * Fixes the height at 72 and sets the layout bit with value 4, the bit createAlert and
     * createDialogWithLayout clear.
     */
    public void setLargeSize(IconTextButton label) {
        label.resetHeightPolicy();
        label.heightProperty.setFloat(72.0F);
        label.layoutFlags |= 4;
    }

    public IconTextButton createLoginButton(Scene scene, ClickListener listener) {
        IconTextButton label = this.createButton(scene, 87, null, listener);
        label.setJustify(Alignment.MAX);
        return label;
    }

    public Spinner createEnumSpinner(Scene scene, UnitRace[] races) {
        return this.createEnumSpinnerWith(scene, races, false, -1);
    }

    public void applyButtonStates(IconTextButton button, BoxFrame boxFrame) {
        // Builds only the four non-normal states; the caller supplies NORMAL through the
        // constructor or setMainImage.
        NinePatchLayout layout = this.getStateSprite(boxFrame, UiFactory.ButtonState.PRESSED).buildPatch();
        NinePatchLayout layout2 = this.getStateSprite(boxFrame, UiFactory.ButtonState.SELECTED).buildPatch();
        NinePatchLayout layout3 = this.getStateSprite(boxFrame, UiFactory.ButtonState.FOCUSED).buildPatch();
        NinePatchLayout layout4 = this.getStateSprite(boxFrame, UiFactory.ButtonState.DISABLED).buildPatch();
        button.setPressedBackground(layout);
        button.setSelectedBackground(layout2);
        button.setDetailedBackground(layout3);
        button.setDisabledBackground(layout4);
    }

    /** The inline glyph of the edit icon (iconSheet 16, as createEditButton), after a space. */
    public String getEditGlyph() {
        return " \u2850";
    }

    /** A seat's portrait: the GUI sheet's unit icon. */
    public LabelActor createAvatar() {
        return new LabelActor(this.getUnitIcon());
    }

    /** Takes the focus mark off the widget that has it in the current scene. */
    public void clearFocus() {
        // Nothing happens when there is no current scene or nothing in it has focus.
        Scene scene = SceneManager.getCurrentSceneStatic();
        Widget focused = scene == null ? null : scene.getFocusedNode();
        if (focused != null) {
            focused.focusedProperty.set(false);
        }
    }

    public String getMenuSymbol() {
        return TextBuilder.styled("\u2846");
    }

    public Spinner createEnumSpinnerWith(Scene scene, UnitRace[] races, boolean selectedFirst, int selectedIndex) {
        Spinner spinner = this.createSpinner(scene);
        // The given races are used only when non-null and of a different length from
        // UnitRace.PLAYABLE; otherwise PLAYABLE is used.
        UnitRace[] uniqueRaces = races != null && races.length != UnitRace.PLAYABLE.length ? races : UnitRace.PLAYABLE;
        PlayerSetting setting = new PlayerSetting(uniqueRaces);
        setting.setSelected(selectedFirst);
        setting.setIndex(selectedIndex);
        spinner.setModel(setting);
        spinner.measureAll();
        // Message 172 with a colon appended becomes the change label.
        spinner.setChangeListener(this.createStandardLabel(this.getLocalizedText(172)));
        return spinner;
    }

    public void applyIconStyle(IconTextButton button, int offset) {
        // offset is a frame index of guiSheet; all five states, NORMAL included, are taken from
        // it.
        BoxFrame boxFrame = this.guiSheet.getAnimSet().getFrame(offset);
        this.applyButtonStates(button, boxFrame);
        button.setMainImage(this.getStateSprite(boxFrame, UiFactory.ButtonState.NORMAL).buildPatch());
    }

    public IconTextButton createInfoButton(Scene scene) {
        return this.createLabelButton(scene, this.getMessageText(151));
    }

    public NumberListModel createThemeIconsList() {
        NumberListModel model = new NumberListModel(yesNoIds);
        // sharedImages is static and is passed as it stands, null if it was never set.
        model.setIcons(sharedImages);
        model.setFormatter(this.canvas.translation);
        return model;
    }

    public void applySocialIcon(IconTextButton button, LoginMethod network) {
        button.setHorizontalAlign(Alignment.MIN);
        // Every network is aligned to the start, but only Facebook and Google get a font and frame
        // 11 or 12.
        if (network == LoginMethod.Facebook) {
            button.setFont(this.fontWhite);
            this.applyIconStyle(button, 11);
        } else if (network == LoginMethod.Google) {
            button.setFont(this.fontGreen);
            this.applyIconStyle(button, 12);
        }
    }

    public IconTextButton createMailButton(Scene scene, ClickListener listener) {
        return this.createRightButton(scene, 29, 114, listener);
    }

    public IconTextButton createTabButton(Scene scene, int iconId, String text) {
        // Frame 4 in headingFont. Each side away from the other element gets a space width of
        // padding: the icon's second side pads only when there is no text, and the label's first
        // side pads only when there is no icon. The focused background is removed.
        BoxFrame boxFrame = this.getImage(4);
        NinePatchLayout layout = this.getStateSprite(boxFrame, ButtonState.NORMAL).buildPatch();
        boolean hasIcon = iconId != -1;
        boolean hasText = text != null && text.length() > 0;
        LabelActor icon = null;
        if (hasIcon) {
            icon = new LabelActor(this.iconSheet.getGob(iconId));
            icon.padding.set(0.0F, this.spaceWidth, 0.0F, hasText ? 0.0F : this.spaceWidth);
            icon.sizeToFit(56.0F, 64.0F);
        }

        IconTextButton button = new IconTextButton(layout, icon);
        if (hasText) {
            button.setText(text);
            button.getLabel().padding.set(0.0F, hasIcon ? 0.0F : this.spaceWidth, 0.0F, this.spaceWidth);
        }

        button.setSceneAndTag(scene, "TabButton");
        button.appendDebugTag(text);
        button.setFont(this.headingFont);
        this.applyButtonStates(button, boxFrame);
        // Set after applyButtonStates, which installed it.
        button.setDetailedBackground(null);
        return button;
    }

    public void showHouseBanner(HouseBannerDialogScene.BannerType bannerType) {
        SceneManager.push(new HouseBannerDialogScene(bannerType));
    }

    public IconTextButton createFaqButton(Scene scene) {
        return this.createButton(scene, 25, "FAQ", new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget target) {
                AppInstance.getInstance().openUrl(GameConfig.getFaqUrl());
            }
        });
    }

    public IconTextButton createSupportButton(Scene scene) {
        return this.createButton(scene, 25, getMessageText(778), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget target) {
                AppInstance.getInstance().openUrl(GameConfig.getTermsUrl());
            }
        });
    }

    public void showSubscriptionBanner() {
        this.showHouseBanner(HouseBannerDialogScene.BannerType.SUBSCRIPTION);
    }

    public NinePatchLayout getPanelBackground() {
        return this.guiSheet.getGob(41).getPatchDefault();
    }

    public TextEditableSprite createTextField() {
        return this.createTextEditable(false);
    }

    public void setFontScale(byte setting) {
        // 2 sets the offset one below buttonLabelHeight, so 20 gives 19; 3 leaves it as it is; any
        // other value sets it to buttonLabelHeight.
        switch (setting) {
            case 2:
                this.buttonFont.setAdvanceOffset(this.buttonLabelHeight - 1.0F);
                break;
            case 3:
                break;
            default:
                this.buttonFont.setAdvanceOffset(this.buttonLabelHeight);
        }

    }

    /** The layout of a list: its entries stacked downwards, an item spacing apart. */
    public LayoutBase createListLayout() {
        return new VerticalStack(this.itemSpacing);
    }

    public TintedActor createPanelBox() {
        TintedActor box = new TintedActor();
        // A fixed tint at alpha 128, about half opacity; applyBackground installs one as a
        // selection box.
        box.tintColor.setInt(3433190);
        box.alphaProperty.setInt(128);
        return box;
    }

    public TextEditableSprite createTextEditable(boolean multiLine) {
        // Animations 0, 1 and 2 are the normal, editing and disabled backgrounds; the normal one
        // also gets a fixed tint.
        NinePatchSprite background = this.guiSheet.getAnim(0);
        TextEditableSprite sprite = new TextEditableSprite(background.buildPatch(), this.editFont, multiLine);
        sprite.getBackground().tint = 1090519039;
        sprite.setEditingBackground(this.guiSheet.getAnim(1).buildPatch());
        sprite.setDisabledBackground(this.guiSheet.getAnim(2).buildPatch());
        return sprite;
    }

    public TableActor createBorder() {
        return new TableActor(this.getPanelBackground());
    }

    public String getLocalizedText(int textId) {
        // The text with a colon added unless it already ends with one, as ensureSuffix handles it.
        return this.appendColon(this.canvas.getText(textId));
    }

    /** Adds an icon to the button, scaling the icon to fit 56x64. */
    public void setIcon(IconTextButton button, int iconId) {
        // -1 leaves the button unchanged; otherwise the icon is fitted into 56 by 64 and the row
        // height set to 21.
        if (iconId != -1) {
            Gob gob = this.iconSheet.getGob(iconId);
            LabelActor icon = new LabelActor(gob);
            icon.sizeToFit(56.0F, 64.0F);
            button.setRowHeight(21.0F);
            button.setIcon(icon);
        }

    }

    public IconTextButton createHomeIconButton(Scene scene, ClickListener listener) {
        return this.createCenteredButton(scene, 56, 226, listener);
    }

    /** The text of a TextKey named key, or the key itself where no text has that name. */
    public String getTextByKey(String key) {
        // A linear search by enum name; the ordinal of the match is used as the text id, so
        // TextKey's order has to line up with the canvas's text ids.
        for (app.messages.TextKey k : app.messages.TextKey.values()) {
            if (k.name().equals(key)) {
                return this.canvas.getText(k.ordinal());
            }
        }
        return key;
    }

    /** How far a menu's buttons are pushed down, below the header button. */
    public int getTopPadding() {
        // Truncates buttonHeight, 60 after initStyles.
        return (int) this.buttonHeight;
    }

    /** Shows the login; the scene that asked stays as it is, whatever the outcome. */
    public void showLoginScreen() {
        // The callback ignores whether the login succeeded.
        app.session.LoginScene2.showLogin(success -> {
        });
    }

    public String appendColon(String text) {
        return this.ensureSuffix(text, ":");
    }

    public void alignToScreenRight(IconTextButton button) {
        // Anchors the button at the right, 16 in from the screen width, and centres it in a row at
        // the top.
        this.positionDialog(button, SceneManager.getScreenWidth(), 0.0F);
    }

    public Widget createHorizontalGroup(Widget... widgets) {
        // A row spaced by a space width, starting at the left, centred vertically, sized from its
        // children and taking spare width; no widgets gives an empty row.
        LayoutBase layout = (new HorizontalStack(this.spaceWidth)).setAnchors(Alignment.MIN, Alignment.CENTER);
        Widget containerWidget = new Widget(layout);
        containerWidget.policyHeight = containerWidget.policyWidth = SizeRule.FROM_CHILDREN;
        containerWidget.layoutWeightX = 1.0F;
        Widget[] containedWidgets = widgets;
        int childCount = widgets.length;

        for (int i = 0; i < childCount; ++i) {
            Widget widget = containedWidgets[i];
            containerWidget.addChild(widget);
        }

        return containerWidget;
    }

    public String getPeriodText(int textId) {
        // The message with a period added unless it already ends with one.
        return this.ensureSuffix(this.getMessageText(textId), ".");
    }

    public void positionDialog(IconTextButton button, float horizontalOffset, float verticalOffset) {
        // Centres the button in a 116-high row: a 60-high button at vertical offset 0 gets y 28. x
        // is 16 in from the given offset, anchored on the right.
        float rowHeight = 116.0F;
        button.anchorX = Alignment.MAX;
        button.xProperty.setFloat(horizontalOffset - 16.0F);
        button.yProperty.setFloat(verticalOffset + (rowHeight - button.heightProperty.getFloatValue()) / 2.0F);
    }

    public TintedActor createDarkBox() {
        return this.createBorderedBox(true);
    }

    public String appendPeriod(String label) {
        return this.ensureSuffix(label, ".");
    }

    /**
     * The order is load-bearing: getStateSprite reads a frame's values by these ordinals, NORMAL
     * at 0 up to DISABLED at 4.
     */
    public static enum ButtonState {
        NORMAL,
        PRESSED,
        SELECTED,
        FOCUSED,
        DISABLED
    }

}
