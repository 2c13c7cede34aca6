/*
 * Shows a chat room as a scrolling list of message rows, and rebuilds that list each time setData
 * receives a room. rebuildMessages attaches reaction messages to their targets and can merge
 * consecutive messages from one sender. It then applies the user or link filter, inserts day
 * separators and rewrites the row texts with name and tag markup. Each row is a recycled
 * MessageCell that binds its message in onBeforeLayout, builds a name line, body, optional map
 * preview and reaction badge, and draws flag icons and shader effects in drawSelf. Clicks on rows,
 * names, bodies and badges open player, message, link or reaction dialogs, and those dialogs clear
 * the selection when they unload.
 */
package calnenix.scene.chat;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import anim.ColorUtil;
import anim.Gob;
import anim.MarkupFont;
import anim.Rect2;

import app.asset.AssetCache;

import app.battle.CommandType;
import app.battle.Placement;

import app.chat.ChatRoom;

import app.battle.Category;
import app.chat2.MapDetailsScene;
import app.chat2.ChatText;

import app.command.CommandListener;

import editor.TextEditor;

import app.ui3.Country;

import app.input.ClickListener;

import app.layout.SizeRule;
import app.layout.VerticalStack;

import app.level2.BattleSettings;
import app.level2.MapInfo;

import calnenix.scene.list.CalneNixScene;

import app.maps.ColorScheme;

import app.pointer.PointerInputEvent;

import app.render.Graphics;

import app.request2.LoadGameRequest;

import app.animation.ShaderType;

import game.scene.Scene;
import game.scene.SceneManager;

import app.seats.TextBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ui.widget.Alignment;
import ui.widget.UniformShader;
import ui.widget.Widget;

import calnenix.CalneNixCanvas;
import calnenix.game.ui.LinkAction;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.player.MessageInteractionDialogScene;
import calnenix.scene.player.PlayerInteractionDialogScene;

import app.util2.CharMap;

import app.widget.SelectableListModel;
import app.widget.ShaderLabel;
import app.widget.StateBackground;
import app.widget.TextHighlight;
import app.ui3.UiFactory;
import app.widget.WrappedTextLabel;

/**
 * Selection, filter and scroll state live here, while the list model scrollList holds the rows
 * actually shown: new PrivateMessage objects built from room messages, plus spacer, separator and
 * blank rows.
 */
public class ChatScene2 extends CalneNixScene {

    private static final PrivateMessage spacerMessage = new PrivateMessage(0, "\u2001");        // placeholder message made of an invisible character
    /**
     * Always appended as the last row, so scrolling to size() - 1 in scrollIfPending reaches this
     * padding row below the newest message.
     */
    private static final PrivateMessage blankLineMessage = new PrivateMessage(0, "\u2001\n\u2001");

    /**
     * Picks row colours. bindMessage uses baseColorForMessage for the 0.25 alpha tint of the name
     * line and colorForMessage for its highlight colour.
     */
    public interface MessageColors {

        int colorForMessage(PrivateMessage message);

        int baseColorForMessage(PrivateMessage message);
    }
    /**
     * Shared default read by every MessageCell. Because it is static, replacing it changes the
     * colours of all chat scenes at once.
     */
    public static MessageColors messageColors = new MessageColors() {
        @Override
        public int colorForMessage(PrivateMessage message) {
            final int color;
            // Expanded, highlighted or marked rows ignore flag 256, so their state colour stays
            // visible; otherwise flag 256 overrides the base colour. Example: an unmarked message
            // with flag 256 gets 0xDAA520, and the same message once marked falls back to CYAN
            // from baseColorForMessage, provided flags 4 and 8 are not set.
            if (message.isExpanded() || message.isHighlighted() || message.isMarked()) {
                color = baseColorForMessage(message);
            } else {
                if (message.hasFlag(256L)) {
                    color = 0xDAA520;
                } else {
                    color = baseColorForMessage(message);
                }
            }
            return color;
        }

        @Override
        public int baseColorForMessage(PrivateMessage message) {
            final int color;
            // The tests run in priority order: flag 4, flag 8, expanded but not marked,
            // highlighted or marked, then own versus other sender. The first test that passes
            // decides the colour.
            if (message.testFlag(4L)) {
                color = ColorScheme.YELLOW.fillRgb;
            } else if (message.testFlag(8L)) {
                color = ColorScheme.WHITE.fillRgb;
            } else if (message.isExpanded() && !message.isMarked()) {
                color = 0xFF00FF;
            } else if (message.isHighlighted() || message.isMarked()) {
                color = ColorScheme.CYAN.fillRgb;
            } else {
                // The sender is matched by player id against the logged-in player, not by name.
                if (message.flags.getPlayerId() == CalneNixCanvas.getLoggedPlayerId()) {
                    // own message
                    color = 0x00FF00;
                } else {
                    color = 0x023CB6;
                }
            }
            return color;
        }
    };

    /**
     * Matches any single Unicode punctuation character. It is used on the last character of a
     * merged message to decide whether a period is inserted.
     */
    private static final Pattern PUNCTUATION = Pattern.compile("\\p{P}");
    /**
     * When set, matchesFilter shows only messages whose sender name or text contains this name,
     * and highlightOwnName highlights this name instead of the player's own.
     */
    private CommandType filterUser;
    /**
     * Link filter: when it is on and no user filter is set, only messages carrying a link action
     * are shown.
     */
    private boolean filterActive = false;
    /**
     * The room's own message list from the last setData, reaction messages included;
     * getFilterOptions reads it.
     */
    private ArrayList<PrivateMessage> messages = new ArrayList<>();

    /**
     * drawSelf stretches this over the cell under the effect shader, and skips that drawing while
     * it is null.
     */
    private final Gob font = gameData.getUnitIcon();
    /**
     * Maps sender id to sender details and is refilled from every room message in rebuildMessages.
     * The reaction dialog uses it to turn reactor ids into flag glyphs and names.
     */
    private final HashMap<Integer, Placement> messagesById = new HashMap<>();
    /**
     * Handed to the player and message dialogs opened from a row.
     */
    private TextEditor.Listener playerContext;
    /**
     * When true, rebuildMessages puts the spacer row first in the list.
     */
    public boolean showSpacer;
    /** Set when the shown messages must be built again, such as after a player is muted. */
    public boolean needsRefresh;
    /**
     * Means the next setData should end scrolled to the bottom. setData ORs in whether the last
     * row was visible before rebuilding, and scrollIfPending clears the flag.
     */
    public boolean scrollPending;
    /**
     * The rows on screen, in display order; selection indexes refer to this list.
     */
    public final SelectableListModel<PrivateMessage> scrollList;
    /**
     * Last room passed to setData; it is handed to message dialogs.
     */
    private ChatRoom updateData;

    /**
     * Runs after rebuildMessages has filled the list and rewrites each row's text in place.
     */
    private void decorateEmotes() {
        TextBuilder builder = new TextBuilder();
        for (int i = 0; i < scrollList.items.size(); i++) {
            PrivateMessage message = scrollList.items.get(i);
            String glyphs = message.text;
            // Every match of the tag pattern is replaced by the same boxed markup. Because "$1" is
            // the replaceAll reference to the first group, that group's text ends up inside the
            // box. Texts without a match are left as they were.
            Matcher matcher = PrivateMessage.HEX_TAG_PATTERN.matcher(glyphs);
            if (matcher.find()) {
                builder.reset();
                builder.openBox(ColorUtil.applyAlpha(64, 0xFF00FF), true, false);
                builder.append('\u250f');
                builder.appendWide(0xFFFFFFFF);
                builder.appendText("$1");
                builder.append('\u2511');
                builder.closeBox();
                glyphs = matcher.replaceAll(builder.toString());
            }
            message.text = glyphs;
        }
    }

    /**
     * Wraps each case-insensitive occurrence of name in a highlight box and returns the new
     * string. name must already be lower case, because only buffer is lowered before the search.
     */
    public static String highlightName(TextBuilder builder, String buffer, String name) {
        int pos = 0;
        while (true) {
            int foundAt = buffer.toLowerCase().indexOf(name, pos);
            if (foundAt == -1) {
                break;
            }
            int length = name.length();
            // A '@' just before the match and a ':' just after it are pulled into the highlight.
            // Example: for buffer "hi @bob: ok" and name "bob", foundAt 4 becomes 3 with length 4,
            // then the ':' at index 7 makes length 5, so "@bob:" is boxed.
            if (foundAt > 0 && buffer.charAt(foundAt - 1) == '@') {
                foundAt--;
                length++;
            }
            if (buffer.length() > foundAt + length && buffer.charAt(foundAt + length) == ':') {
                length++;
            }

            builder.reset();
            int end = foundAt + length;
            builder.appendText(buffer.substring(0, foundAt));
            builder.openBox(ColorUtil.applyAlpha(192, 0x00FF00), true, false);
            builder.append('\u250f');
            builder.appendWide(0xFFFFFFFF);
            builder.appendText(buffer.substring(foundAt, end));
            builder.append('\u2511');
            builder.closeBox();
            // continue searching after the inserted markup
            pos = builder.buffer.length();
            // The tail is appended only after pos is taken, so pos points just past the closing
            // box. Without that, the next search would find the boxed copy of the name again.
            builder.appendText(buffer.substring(end));
            buffer = builder.toString();
        }
        return buffer;
    }

    /**
     * Uses the filter user's name while a user filter is set, otherwise the logged-in player's
     * name. Both are lowered, as highlightName requires.
     */
    private void highlightOwnName() {
        String name = filterUser != null ? filterUser.name.toLowerCase() : canvas.loggedPlayer.name.toLowerCase();
        TextBuilder builder = new TextBuilder();
        for (int i = 0; i < scrollList.items.size(); i++) {
            PrivateMessage message = scrollList.items.get(i);
            String buffer = message.text;
            buffer = highlightName(builder, buffer, name);
            message.text = buffer;
        }
    }

    /**
     * Opens the dialog for a message's sender. When that scene unloads, the list selection is
     * cleared, so the row picked before opening it is no longer selected.
     */
    private void openPlayerDialog(PrivateMessage message, TextEditor.Listener context) {
        Scene scene = new PlayerInteractionDialogScene(message, context);
        scene.onUnload = new Runnable() {
            @Override
            public void run() {
                scrollList.setSelectedIndex(-1);
            }

            @Override
            public String toString() {
                return "removeSelection():" + super.toString();
            }
        };
        SceneManager.show(scene);
    }

    public CommandType getFilterUser() {
        return filterUser;
    }

    /**
     * One list row: a vertical stack of name line, optional map preview, body text and optional
     * reaction badge. obtainItemSprite recycles instances, so bindMessage must reset everything an
     * earlier message may have set.
     */
    private class MessageCell extends StateBackground {

        /**
         * Scratch buffer reused within one bindMessage call, first for the name line, then for the
         * body, then for the badge prefix.
         */
        private final StringBuilder textBuilder;
        private final TextBuilder detailsBuilder;
        private final MarkupFont fontHolder;
        private final WrappedTextLabel nameLabel;
        private final ShaderLabel textLabel;
        private Widget childGroup;
        private WrappedTextLabel badgeLabel;
        /**
         * hasFlag, flagOffset and flagIcon feed drawSelf, which draws the country flag flagOffset
         * into the name line.
         */
        private boolean hasFlag;
        private float flagOffset;
        private Gob flagIcon;
        private boolean isEmoteMessage;
        /**
         * Non-null when the row has a background effect. drawSelf draws with it and updateFrame
         * advances its time uniform.
         */
        private UniformShader effectShader;

        public MessageCell() {
            this.textBuilder = new StringBuilder(512);
            this.detailsBuilder = new TextBuilder();
            // The font scale is set from the settings before the base font is read, so labels are
            // built at the current chat font size.
            ChatScene2.this.gameData.setFontScale(canvas.settings.fontSize);
            fontHolder = ChatScene2.this.gameData.baseFont;
            setLayout(new VerticalStack());
            policyWidth = SizeRule.FROM_PARENT;
            policyHeight = SizeRule.FROM_CHILDREN;
            nameLabel = new WrappedTextLabel(fontHolder, "");
            nameLabel.setPolicies(SizeRule.FROM_ITSELF, SizeRule.FROM_ITSELF);
            nameLabel.setSizeInternal(150, 150);
            nameLabel.padding.bottom = 12;
            textLabel = new ShaderLabel(ChatScene2.this.gameData.baseFont, "");
            textLabel.policyWidth = SizeRule.FROM_PARENT;
            addChild(nameLabel);
            addChild(textLabel);
            setOnClick(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent pe, Widget target) {
                    // The click rectangle starts at the cell's global position but takes the size
                    // of the name-line highlight, so it covers only the highlighted time, flag and
                    // name.
                    Rect2 boundsBeforeScroll = new Rect2();
                    fillGlobalBounds(boundsBeforeScroll);
                    Rect2 textBounds = textLabel.getTextHighlight().bounds;
                    boundsBeforeScroll.setSize(textBounds.width, textBounds.height);
                    PrivateMessage message = (PrivateMessage) MessageCell.this.userData;
                    // Clicks inside that area, or on rows without a link, select the row and
                    // rebuild the layout. Clicks elsewhere in a linked row open the link.
                    if (message == null || message.ui == null || boundsBeforeScroll.contains(pe.x, pe.y)) {
                        scrollList.setSelectedIndex(MessageCell.this.sortIndex);
                        ChatScene2.this.onSelectionChanged();
                    } else {
                        message.ui.open();
                    }
                }
            });
        }

        /**
         * System rows and day separators open nothing. Otherwise a click in the left third of a
         * linked cell opens the link. Example: in a 900-wide cell, a click 250 in opens the link
         * and a click 350 in opens the message dialog.
         */
        private void openMessageDialog(PrivateMessage message, PointerInputEvent event) {
            if (message == null || isSystemMessage(message) || message.flags.id == -1) {
                return;
            }
            Rect2 boundsBeforeScroll = new Rect2();
            fillGlobalBounds(boundsBeforeScroll);
            if (message.ui != null && event.x - boundsBeforeScroll.left < boundsBeforeScroll.width / 3f) {
                message.ui.open();
            } else {
                MessageInteractionDialogScene messageInteractionDialog = new MessageInteractionDialogScene(
                        message, playerContext, updateData);
                // The message dialog cannot be cancelled and, like the player dialog, clears the
                // selection when it unloads.
                messageInteractionDialog.cancelable = false;
                messageInteractionDialog.onUnload = new Runnable() {
                    @Override
                    public void run() {
                        scrollList.setSelectedIndex(-1);
                    }

                    @Override
                    public String toString() {
                        return "removeSelection():" + super.toString();
                    }
                };
                SceneManager.show(messageInteractionDialog);
            }
        }

        /**
         * Fills the cell for one message. Per-row state is reset first, then the name line is
         * built and measured in textBuilder, and the same buffer is then reused for the body and
         * for the badge.
         */
        private void bindMessage(PrivateMessage message) {
            final TextHighlight textHighlight = nameLabel.getTextHighlight();
            textLabel.visibleProperty.set(true);
            textLabel.setShaderParams(null);
            // A preview left from an earlier message is detached and hidden, so a recycled cell
            // does not keep another message's map.
            if (childGroup != null) {
                childGroup.removeFromParent();
                childGroup.visibleProperty.set(false);
            }
            effectShader = null;
            padding.set(ChatScene2.this.gameData.defaultPadding * 2, 10, ChatScene2.this.gameData.defaultPadding * 2, 10);
            // System messages and day separators (id -1) show only their text, with no name line,
            // flag or badge.
            if (isSystemMessage(message) || message.flags.id == -1) {
                hasFlag = false;
                textLabel.setText(message.text);
                nameLabel.setText("");
                removeChild(badgeLabel);
                textHighlight.clearBounds();
                return;
            }
            hasFlag = true;
            // Name line: thin space, time and em space. The width up to that point is stored as
            // flagOffset for drawSelf, then a flag glyph (a blank for emote rows), the name and a
            // thin space follow.
            textBuilder.setLength(0);
            textBuilder.append('\u2006');
            message.appendTime(textBuilder);

            int iso = Country.toIndex(message.flags.description);
            flagIcon = Country.getFlagByCode(iso);
            textBuilder.append('\u2003');
            flagOffset = fontHolder.getBuilderWidth(textBuilder);
            textBuilder.append(this.isEmoteMessage ? '\u2001' : ChatText.glyphOf(iso));
            textBuilder.append('\u2003').append(message.flags.name).append('\u2006');
            // The highlight covers time, flag and name, but not the trailing space added next.
            final int highlightEnd = textBuilder.length();
            textBuilder.append(' ');
            nameLabel.setText(textBuilder.toString());
            nameLabel.setOnClick(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent pe, Widget target) {
                    openPlayerDialog(message, playerContext);
                }
            });

            textBuilder.setLength(0);
            textBuilder.append('\u2006');

            String text = message.text;
            if (text != null) {
                // Texts with an ":fx:" tag have the tag removed, and its second group picks the
                // effect. A value of up to three characters is read as a country code whose flag
                // region textures the body through the flag shader. "rainbow" sets a body shader,
                // and "frosted_glass" sets the background effect drawn in drawSelf. Any other
                // value only removes the tag.
                if (text.contains(":fx:")) {
                    Matcher matcher = PrivateMessage.EFFECT_PATTERN.matcher(text);
                    if (matcher.find() && matcher.groupCount() == 2) {
                        String effect = matcher.group(2);
                        text = matcher.replaceAll("");
                        if (effect.length() <= 3) {
                            String isoCode = effect;
                            text = matcher.replaceAll("");
                            Gob flagRegion = Country.getFlagByIso(isoCode);
                            if (flagRegion != null) {
                                textLabel.setSourceRegion(flagRegion);
                                textLabel.setShaderParams(ChatScene2.this.canvas.getCachedShader(ShaderType.MSG_FLAG_TEXT));
                            }
                        } else if (effect.equals("rainbow")) {
                            textLabel.setShaderParams(ChatScene2.this.canvas.getCachedShader(ShaderType.MSG_RAINBOW_TEXT));
                        } else if (effect.equals("frosted_glass")) {
                            // need to animate time uniform
                            effectShader = ChatScene2.this.canvas.getCachedShader(ShaderType.FROSTED_GLASS);
                        }
                    }
                }
            }
            // A linked message shows the link's text on its own line instead of the message text.
            textBuilder.append(message.ui != null ? "\n" + message.ui + "\n" : text);
            // banned sender
            final boolean banned = message.flags.hasFlag(2251799813685248L);
            // For such a sender, non-admins see only the banned marker, while admins see the text
            // followed by the marker.
            if (banned) {
                if (!ChatScene2.this.canvas.loggedPlayer.isAdmin()) {
                    // hide text content
                    textBuilder.setLength(0);
                }
                textBuilder.append("\n").append("**BANNED**");
            }
            textLabel.setText(textBuilder.toString());
            textLabel.setOnClick(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent pe, Widget target) {
                    openMessageDialog(message, pe);
                }
            });
            // A map preview is built only for map links, and only when a ban does not hide the
            // text from this viewer.
            if (message.ui != null && (!banned || ChatScene2.this.canvas.loggedPlayer.isAdmin()) && message.ui.isMapView()) {
                childGroup = new Widget();
                childGroup.setPolicies(SizeRule.FROM_PARENT, SizeRule.FROM_ITSELF);
                // The preview slot is 300 high, matching the 300 by 300 view added on success.
                childGroup.heightProperty.set(300);
                insertChildBeforeSibling(childGroup, textLabel);
                // Link value 0, cast to int, and value 1 select the map through MapInfo.forId.
                long fileSize = message.ui.getLong(0);
                String location = message.ui.getString(1);
                message.ui.getLong(2).longValue();
                final MapInfo hmap = MapInfo.forId((int) fileSize, location);
                // With no current scene, no request is made and the slot stays empty.
                final Scene current = SceneManager.getCurrentSceneStatic();
                if (current != null) {
                    final LoadGameRequest request = new LoadGameRequest(hmap);
                    request.setSkipCheck(false);
                    request.setSilent(true);
                    final Widget group = childGroup;
                    request.addListener(new CommandListener() {
                        final MessageCell cell = MessageCell.this;

                        @Override
                        public void onResult(boolean success) {
                            // The request finishes later. If the cell has since been bound to
                            // another message or given a new preview slot, the result is dropped
                            // so it cannot land in the wrong row.
                            if (cell.userData != message || cell.childGroup != group) {
                                return;
                            }
                            // Success adds a 300 by 300 map details view. Failure shows a centred
                            // "Not found" label as wide as the screen minus both margins.
                            if (success) {
                                MapDetailsScene chatBubble;
                                BattleSettings gameSettings = request.getGame();
                                chatBubble = new MapDetailsScene(current, Category.MAP_PREVIEW);
                                chatBubble.setCurrentMap(gameSettings);
                                chatBubble.setSizeInternal(300, 300);

                                chatBubble.refresh();
                                childGroup.addChild(chatBubble);
                                cell.insertChildBeforeSibling(childGroup, textLabel);
                            } else {
                                WrappedTextLabel label = new WrappedTextLabel(
                                        AssetCache.getCachedAtlas("fonts/heading_page_blue_gradient.rsc"),
                                        "Not found");
                                childGroup.addChild(label);
                                label.setSizeInternal(
                                        SceneManager.getScreenWidth() - ChatScene2.this.gameData.margin * 2,
                                        300);
                                label.setJustify(Alignment.CENTER);
                            }
                        }
                    });
                    request.start();
                }
            }

            // The tint and the highlight colour come from the shared messageColors and apply only
            // to the name-line range ending at highlightEnd.
            textHighlight.setAlphaColor(0.25f, messageColors.baseColorForMessage(message));
            textHighlight.setHighlightColor(messageColors.colorForMessage(message));
            textHighlight.setRange(0, highlightEnd);
            textBuilder.setLength(0);
            boolean hasNormalizedRecipients = false;
            // Each reaction key with at least one reactor, except the null literal, gets a
            // highlight box in the badge text. Only keys that ChatText turns into glyphs add
            // content and set hasNormalizedRecipients, and a count follows when more than one
            // player reacted. Example: two reactors under a glyph key give " glyph 2 ".
            if (!message.normalizedRecipients.isEmpty()) {
                detailsBuilder.reset();
                textBuilder.append('\u2006');
                for (String normalizedRecipient : message.normalizedRecipients.keySet()) {
                    if (message.normalizedRecipients.get(normalizedRecipient).isEmpty()) {
                        continue;
                    }
                    if (normalizedRecipient.equals(PrivateMessage.NULL_LITERAL)) {
                        continue;
                    }
                    detailsBuilder.openHighlight();
                    String glyphs = ChatText.toGlyphs(normalizedRecipient);
                    if (!glyphs.equals(normalizedRecipient)) {
                        detailsBuilder.appendText(" ").appendText(glyphs).appendText(" ");
                        if (message.normalizedRecipients.get(normalizedRecipient).size() > 1) {
                            detailsBuilder.appendInt(message.normalizedRecipients.get(normalizedRecipient).size()).appendText(" ");
                        }
                        hasNormalizedRecipients = true;
                    }
                    detailsBuilder.closeBox();
                    // ":snowman" skips the shader choice, so effectShader keeps whatever an earlier key
                    // set. Any other key overwrites it, which means the last key processed decides
                    // the shader.
                    if (normalizedRecipient.equals(":snowman")) {
                        continue;
                    }

                    if (normalizedRecipient.equals(":rainbow")) {
                        effectShader = ChatScene2.this.canvas.getCachedShader(ShaderType.MSG_RAINBOW);
                    } else {
                        effectShader = null;
                    }
                }
                // The badge label is created once per cell and reused; later bindings only replace
                // its text and click handler.
                if (badgeLabel == null) {
                    badgeLabel = new WrappedTextLabel(fontHolder, "");
                    badgeLabel.policyWidth = SizeRule.FROM_PARENT;
                    badgeLabel.policyHeight = SizeRule.FROM_ITSELF;
                    badgeLabel.setJustify(Alignment.MAX);
                    badgeLabel.padding.bottom = 0;
                    badgeLabel.padding.right = 64;
                    badgeLabel.padding.left = 256;
                    badgeLabel.padding.top = 0;
                }
                badgeLabel.setText(detailsBuilder.toString());
                // Clicking the badge lists, for each glyph key, every reactor by flag glyph and
                // name from messagesById, or "Unknown" for ids not seen in the room. The list is
                // shown in a dialog with a title from UiFactory.
                badgeLabel.setOnClick(new ClickListener() {
                    @Override
                    public void onClick(PointerInputEvent pe, Widget target) {
                        detailsBuilder.reset();
                        for (String normalizedRecipient : message.normalizedRecipients.keySet()) {
                            if (message.normalizedRecipients.get(normalizedRecipient).isEmpty()) {
                                continue;
                            }
                            String glyphs = ChatText.toGlyphs(normalizedRecipient);
                            if (!glyphs.equals(normalizedRecipient)) {
                                detailsBuilder.appendText(" ").appendText(glyphs).appendText(" :\n");

                                for (Long id : message.normalizedRecipients.get(normalizedRecipient)) {
                                    // Reactor ids are stored as Long but the map is keyed by int,
                                    // so each id is narrowed before the lookup.
                                    if (messagesById.containsKey((int) (long) id)) {
                                        detailsBuilder.appendText("    ")
                                                .append(ChatText.glyphOf(Country.toIndex(messagesById.get((int) (long) id).description)))
                                                .appendText(" ")
                                                .appendText(messagesById.get((int) (long) id).name);
                                    } else {
                                        detailsBuilder.appendText("    ")
                                                .appendText("Unknown")
                                                .append('\n');
                                    }
                                    detailsBuilder.append('\n');
                                }
                                detailsBuilder.append('\n');
                            }
                        }
                        String title = UiFactory.getInstance().getMessageText(1944);
                        DialogScene dialogScene = new DialogScene(title, detailsBuilder.toString());
                        dialogScene.setTextAlignment(Alignment.MIN);
                        SceneManager.show(dialogScene);
                    }
                });

            }
            // The badge is attached only when some reaction rendered as a glyph; otherwise a badge
            // left from an earlier binding is removed.
            if (hasNormalizedRecipients && badgeLabel != null) {
                addChild(badgeLabel);
            } else {
                removeChild(badgeLabel);
            }
        }

        @Override
        protected void drawSelf(Graphics g, float selfX, float selfY) {
            super.drawSelf(g, selfX, selfY);

            ShaderProgram shader = g.getShader();
            if (font != null && effectShader != null) {
                // Uniform 0 is the animation time set in updateFrame. Slots 1 to 4 receive
                // label size and cell position only when the shader has room for them.
                if (effectShader.uniformValues.length >= 5) {
                    effectShader.uniformValues[1] = textLabel.widthProperty.get();
                    effectShader.uniformValues[2] = textLabel.heightProperty.get();
                    effectShader.uniformValues[3] = selfX;
                    effectShader.uniformValues[4] = selfY;
                }
                g.setShader(effectShader);
                // The effect area is as wide as the body label and as high as the name line, body
                // and vertical padding together.
                font.drawScaled(g, selfX, selfY, 0, textLabel.widthProperty.get(),
                        nameLabel.heightProperty.get() + textLabel.heightProperty.get() + padding.getVertical());
                g.setShader(shader);
            }
            // Flags are drawn only for rows that bindMessage marked with hasFlag. Emote rows draw
            // the flag through the flag shader with uniforms taken from the icon, and other rows
            // draw it plainly.
            if (hasFlag) {
                if (isEmoteMessage) {
                    UniformShader flagShader = ChatScene2.this.canvas.getCachedShader(ShaderType.FLAG);
                    g.setShader(flagShader);
                    Country.setShaderUniforms(flagShader, flagIcon);
                    flagIcon.drawContent(g, selfX + flagOffset, selfY, 0);
                    g.setShader(shader);
                } else {
                    flagIcon.drawContent(g, selfX + flagOffset, selfY, 0);
                }
            }
        }

        @Override
        public void onBeforeLayout() {
            PrivateMessage message = (PrivateMessage) userData;
            isEmoteMessage = message.testFlag(4L)
                    || message.testFlag(8L) || message.testFlag(16384L);
            setLoaded(!isSystemMessage(message));
            bindMessage(message);
        }

        @Override
        public void updateFrame(int parentDisplayFlags) {
            super.updateFrame(parentDisplayFlags);
            if (effectShader != null) {
                effectShader.uniformValues[0] = System.currentTimeMillis() % (2000 * 6) / 1000f;
            }
        }
    }

    /** Called when a click selects a row: the rows are built again to show the selection. */
    protected void onSelectionChanged() {
        refreshLayout();
    }

    /**
     * Sets up the list with its own model. Rows appear only after setData.
     */
    public ChatScene2(MessageColors messageColors) {
        setAutoScrollToSelection(true);
        setAlignment(Alignment.MIN);
        scrollList = new SelectableListModel<>();
        setModel(scrollList);
    }

    /**
     * Id 0 marks a system row, which bindMessage shows as plain text and onBeforeLayout passes as
     * false to setLoaded.
     */
    private boolean isSystemMessage(PrivateMessage message) {
        return message.flags.id == 0;
    }

    public boolean isFilterActive() {
        return filterActive;
    }

    /**
     * Builds the filter choices: one entry per distinct sender id that Placement accepts as a
     * player, sorted by CommandType.COMPARATOR. When a filter is set, an id-0 entry goes first,
     * and setFilterUser turns that entry back into no filter.
     */
    public ArrayList<CommandType> getFilterOptions() {
        CharMap<CommandType> seen = new CharMap<CommandType>(messages.size());
        for (PrivateMessage message : messages) {
            int id = message.flags.id;
            if (message == spacerMessage || message == blankLineMessage) {
                continue;
            }
            if (Placement.isPlayerId(id) && !seen.containsKey(id)) {
                seen.put(id, new CommandType(message));
            }
        }
        ArrayList<CommandType> list = new ArrayList<CommandType>(seen.values());
        Collections.sort(list, CommandType.COMPARATOR);
        if (filterUser != null) {
            CommandType unsetFilter = new CommandType();
            unsetFilter.id = 0;
            unsetFilter.name = "<REMOVE FILTER>";
            list.add(0, unsetFilter);
        }
        return list;
    }

    @Override
    public Widget obtainItemSprite(Widget prototype, int position, Object data) {
        if (prototype == null) {
            return new MessageCell();
        }
        return prototype;
    }

    public void clearFilterActive() {
        filterActive = false;
    }

    public void setFilterUser(CommandType type) {
        // A null or id-0 choice clears the user filter. The change takes effect at the next
        // rebuild.
        filterUser = type == null || type.id == 0 ? null : type;
    }

    /**
     * Bottom visibility is checked before the rebuild changes the rows. The list then scrolls to
     * the new last row if it was at the bottom or a scroll was already pending.
     */
    public void setData(ChatRoom data) {
        updateData = data;
        scrollPending |= isLastItemVisible();
        rebuildMessages(data);
        scrollIfPending();
    }

    public void setPlayerContext(TextEditor.Listener selectedPlayer) {
        playerContext = selectedPlayer;
    }

    public void toggleFilterActive() {
        filterActive = !filterActive;
    }

    /**
     * A user filter takes precedence over the link filter and matches the sender name or the text
     * as a case-insensitive substring.
     */
    private boolean matchesFilter(PrivateMessage message) {
        if (filterUser != null) {
            String filterText = filterUser.name.toLowerCase();
            return message.flags.name.toLowerCase().contains(filterText) || message.text.toLowerCase().contains(filterText);
        } else if (filterActive) {
            return message.ui != null;
        }
        return true;
    }

    /**
     * Rebuilds the displayed rows from a room in two passes. The first pass records sender details
     * and, for each reaction message that is not ignored, attaches the reactor to the earlier
     * message with the linked id. A reaction whose target comes later in the list, or is absent,
     * attaches nothing. The second pass builds the rows, and reaction messages never become rows.
     */
    private void rebuildMessages(ChatRoom message) {
        scrollList.clearSelection();
        scrollList.items.clear();
        if (showSpacer) {
            scrollList.items.add(spacerMessage);
        }
        this.messages = message.messages;

        StringBuilder stringBuilder = new StringBuilder();
        TextBuilder textBuilder = new TextBuilder();
        CharMap<PrivateMessage> ids = new CharMap<PrivateMessage>(20);
        messagesById.clear();
        for (PrivateMessage privateMessage : messages) {
            messagesById.put(privateMessage.flags.id, privateMessage.flags);
            if (privateMessage.ui == null || privateMessage.ui.type != LinkAction.ActionType.REACT_CHAT_MESSAGE) {
                ids.put((int) privateMessage.id, privateMessage);
                continue;
            }

            // A reaction that throws is printed and skipped, so one bad entry does not stop the
            // rebuild.
            try {
                if (!privateMessage.isIgnored()) {
                    long linkId = privateMessage.ui.getLong(0);
                    String emoteId = privateMessage.ui.getString(1);
                    PrivateMessage targetMessage = ids.get((int) linkId);
                    if (targetMessage != null) {
                        targetMessage.indexPlayer(emoteId, privateMessage.flags.id);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The last row added to the list; merging and day changes are judged against it.
        PrivateMessage lastContinuousMessage = null;
        for (PrivateMessage privateMessage : messages) {
            if (privateMessage.ui != null && privateMessage.ui.type == LinkAction.ActionType.REACT_CHAT_MESSAGE) {
                continue;
            }
            PrivateMessage current = new PrivateMessage(privateMessage);
            current.normalizeText();
            current.hideContent();
            // Compact chat folds a message into the previous shown row when both have the same
            // sender id and neither carries a link. The new message must also have no tags,
            // effects or flags, and its sender must have a player id.
            if (canvas.settings.compactChat
                    && !PrivateMessage.HEX_TAG_PATTERN.matcher(current.text).find()
                    && !PrivateMessage.REPLACEMENT_PATTERN.matcher(current.text).find()
                    && !current.text.contains(":flag:")
                    && !current.text.contains(":fx:")
                    && current.flags.getPlayerId() != -1
                    && current.ui == null
                    && lastContinuousMessage != null
                    && lastContinuousMessage.ui == null
                    && current.flags.id == lastContinuousMessage.flags.id
                    // merge only messages at most 10 minutes apart
                    && Math.abs(current.time - lastContinuousMessage.time) <= 600000L) {
                String previousText = lastContinuousMessage.text;
                // A period is inserted only when the previous text ends in neither punctuation nor
                // a glyph. Example: "hello" then "how are you" becomes "hello. how are you", while
                // "hi!" then "ok" becomes "hi! ok". When the previous text is empty, the new
                // message is neither merged nor shown.
                if (!previousText.isEmpty()) {
                    char lastChar = previousText.charAt(previousText.length() - 1);
                    stringBuilder.setLength(0);
                    stringBuilder.append(lastChar);
                    if (!PUNCTUATION.matcher(stringBuilder).find() && !ChatText.isGlyph(lastChar)) {
                        lastContinuousMessage.text += ".";
                    }
                    lastContinuousMessage.text += " ";
                    lastContinuousMessage.text += current.text;
                    lastContinuousMessage.children.add(current);
                }
                // Merged messages never reach the filter or the day check; they join a row that
                // already passed the filter.
                continue;
            }

            // Only rows that pass the filter are shown, and only those rows become the reference
            // for merging and day changes.
            if (matchesFilter(current)) {
                String currentDay = new SimpleDateFormat("yyyy-MM-dd").format(new Date(current.time));
                String lastDay = lastContinuousMessage != null ?
                        new SimpleDateFormat("yyyy-MM-dd").format(new Date(lastContinuousMessage.time)) : "";
                // The first shown message always gets a separator because lastDay is "" then. Later
                // ones get one whenever the yyyy-MM-dd day changes.
                if (!currentDay.equals(lastDay)) {
                    // day separator
                    textBuilder.reset();
                    textBuilder.append('\u250f');
                    textBuilder.appendWide(0x66FFFFFF);
                    textBuilder.appendText(
                            new SimpleDateFormat(" --------- yyyy-MM-dd --------- ").format(new Date(
                                    current.time)));
                    textBuilder.append('\u2511');
                    // The separator takes the message's time, passed through truncateToDay.
                    PrivateMessage separatorMessage = new PrivateMessage(-1, textBuilder.toString());
                    separatorMessage.time = current.time;
                    separatorMessage.truncateToDay();
                    scrollList.items.add(separatorMessage);
                }
                scrollList.items.add(current);
                lastContinuousMessage = current;
            }
        }
        // Text decoration runs after all merging, so joined texts are highlighted as a whole.
        highlightOwnName();
        decorateEmotes();
        scrollList.items.add(blankLineMessage);
        // The selection was cleared at the start, so this only catches an index left past the end.
        if (scrollList.getSelectedIndex() >= scrollList.size()) {
            scrollList.setSelectedIndex(-1);
        }

        refreshLayout();
    }

    /**
     * Consumes the pending flag and scrolls so that the final row, the blank padding row, is
     * visible.
     */
    private void scrollIfPending() {
        if (scrollPending) {
            scrollPending = false;
            ensureIndexVisible2(scrollList.size() - 1);
        }
    }
}
