/*
 * Renders transactions as a three-column table of date, description and amount, with a header row.
 * setTransactions puts a shared header sentinel at index 0 ahead of the transactions in a new list
 * model. Each row uses a TransactionCell; obtainItemSprite reuses recycled cells as they are, and
 * onBeforeLayout rewrites every label from the row's userData. The header is recognised by
 * reference identity with headerItem, not by its contents.
 */
package app.shop;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import app.battle.CommandType;
import app.layout.HorizontalStack;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.seats.TextBuilder;
import app.shop2.ItemType;
import app.shop2.Transaction;
import app.widget.BitmapLabel;
import app.widget.SelectableListModel;
import app.widget.WrappedTextLabel;
import game.scene.SceneManager;
import ui.widget.Alignment;
import ui.widget.Widget;
import calnenix.scene.list.CalneNixScene;

public class TransactionList extends CalneNixScene {

    /**
     * Shared by all cells and by formatCoins; each use resets it and converts it to a String
     * before the next reset.
     */
    private final TextBuilder textBuilder = new TextBuilder();
    /**
     * Empty sentinel placed first in every list; cells compare userData against this reference to
     * draw the column titles.
     */
    private Transaction headerItem = new Transaction();
    public SelectableListModel<Transaction> items;
    private SimpleDateFormat fullDateFormat;
    private SimpleDateFormat shortDateFormat;


    public TransactionList() {
        policyWidth = SizeRule.FROM_PARENT;
        policyHeight = SizeRule.FROM_CHILDREN;
        layoutWeightX = 1;
        layoutWeightY = 0;

        // hh is the 12-hour field and no AM/PM marker is printed. The short form keeps only month
        // and day for narrow screens.
        fullDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        shortDateFormat = new SimpleDateFormat("MM-dd");
        setForceSelect(true);
        setItemSpacing(gameData.getItemSpacing());
    }

    /**
     * Creates a new model on each call, so refreshItems must not be called before this has run
     * once.
     */
    public void setTransactions(ArrayList<Transaction> list) {
        items = new SelectableListModel<>();
        refreshItems(list);
        setModel(items);
    }

    /**
     * Always puts the header first, so the model holds list.size() + 1 rows.
     */
    public void refreshItems(ArrayList<Transaction> list) {
        items.items.clear();
        items.items.add(headerItem);
        items.items.addAll(list);

        refreshLayout();
    }

    @Override
    public Widget obtainItemSprite(Widget recycled,
                                   int index,
                                   Object data) {
        // Every row is the same cell type, so a recycled cell is returned unchanged; its content
        // is refreshed in onBeforeLayout.
        return recycled == null
                ? new TransactionCell()
                : recycled;
    }


    private class TransactionCell extends Widget {

        private Widget rowPanel;
        private Transaction item;
        private WrappedTextLabel dateLabel;
        private BitmapLabel typeLabel;
        private WrappedTextLabel amountLabel;


        public TransactionCell() {
            setLayout(new VerticalStack());

            gameData.register(getChildOverlay());

            policyWidth = SizeRule.FROM_PARENT;
            policyHeight = SizeRule.FROM_CHILDREN;

            rowPanel = new Widget(new HorizontalStack());
            rowPanel.padding.set(gameData.halfLineHeight, 0,
                    gameData.halfLineHeight, 0);
            rowPanel.policyWidth = SizeRule.FROM_PARENT;
            rowPanel.layoutWeightX = 1;


            dateLabel = gameData.createLabel("");
            dateLabel.setAlphaFraction(.75f);
            dateLabel.padding.set(0, gameData.spaceWidth * 2, 0,
                    gameData.spaceWidth * 2);

            typeLabel = gameData.createTextBlock("");

            // Built with a wide sample text so its measured width, plus the horizontal padding
            // added next, fixes one amount column width for every row.
            amountLabel = gameData.createLabel("+9999999");
            amountLabel.padding.set(0, gameData.spaceWidth, 0,
                    gameData.spaceWidth * 2);
            amountLabel.widthProperty.setFloat(amountLabel.widthProperty.getFloatValue()
                    + amountLabel.getPadding().getHorizontal());
            amountLabel.resetWidthPolicy();

            rowPanel.addChild(dateLabel);
            rowPanel.addChild(typeLabel);
            rowPanel.addChild(amountLabel);

            addChild(gameData.createBlankSprite());

            addChild(rowPanel);
        }

        /**
         * Chooses the description text by transaction source. For shop items, a quantity other
         * than 1 gets a prefix, so quantity 3 of an item titled "Pack" gives "3x Pack". A missing
         * SKU shows "Unknown" as the title.
         */
        private String describeItem(Transaction item) {
            final ItemType sku = item.getSku();
            String itemLabel = "";

            switch (item.getSource()) {
                case SHOP:
                    String txt = sku == null
                            ? "Unknown"
                            : sku.getTitle();
                    itemLabel += (item.getQuantity() != 1
                            ? item.getQuantity() + "x "
                            : "") + txt;
                    // Gifts to another player add a sentence with the receiver. Items in the gift
                    // grenade category drop the quantity prefix and show only the title.
                    if (sku == ItemType.GIFT_TO_PLAYER) {
                        itemLabel = gameData.appendPeriod(itemLabel) + " "
                                + getText(1202).replace("#", formatCoins(item.getReceiver()));
                    } else if (sku != null && sku.category == ItemType.ItemCategory.GIFT_GRENADE) {
                        itemLabel = "" + txt;
                    }
                    break;

                case REFUND:
                    itemLabel += getText(1194).replace("#", sku != null
                            ? sku.getTitle()
                            : "");
                    break;

                case TOURNAMENT_PRIZE:
                    itemLabel += getText(1196) + " " + item.getNotes();
                    break;

                case PARTIAL_REFUND:
                    itemLabel += getText(1198).replace("#", sku != null
                            ? sku.getTitle()
                            : "");
                    break;

                case CLIENT_SIDE_ONLY_GIFT_RECEIVED:
                    itemLabel += getText(1195).replace("#", formatCoins(item.getPlayer()));
                    break;

                case CLIENT_SIDE_ONLY_PURCHASE_FROM_BANK:
                    // Picks one of two texts: one when the bonus equals the tokens bonus and the
                    // balance did not change, the other in all remaining cases.
                    if (item.getUnicoinsBonus() == item.getTokensBonus()
                            && item.getUnicoinsAfter() == item.getUnicoinsBefore()) {
                        itemLabel += getText(1681);
                    } else {
                        itemLabel += getText(1199);
                    }
                    break;

                case REWARD:
                    // Rewarded-video SKUs get a fixed reward text; other rewards, like the default
                    // case, show the transaction notes.
                    if (sku == ItemType.REWARDED_VIDEO_FOR_UNICOINS
                            || sku == ItemType.REWARDED_VIDEO_FOR_UNICOINS_COOLDOWN) {
                        itemLabel = getText(1197) + ": " + getText(1521);
                    } else {
                        itemLabel = getText(1197) + ": " + item.getNotes();
                    }
                    break;

                default:
                    itemLabel += getText(1197) + ": " + item.getNotes();
                    break;
            }
            return itemLabel;
        }

        /**
         * Resets the shared textBuilder, so it must not be called while an amount string is still
         * being built in it.
         */
        private String formatCoins(CommandType ct) {
            return textBuilder.reset()
                    .appendPlayerIcon(ct)
                    .appendPlayer(ct).toString();
        }

        /**
         * Used only when neither counter changed. Packs show their size on the first line and
         * "count x unit label" on the second, so packSize 100 and packCount 2 give "100…" and "2x
         * …" lines. Otherwise the quantity is shown.
         */
        private String amountText(Transaction item) {
            if (item == null) {
                return "";
            }

            if (item.getSku() != null && item.getSku().packSize > 0) {
                return String.valueOf(item.getSku().packSize) + "\u2887"
                        + "\n"
                        + String.valueOf(item.getSku().packCount) + "x " + ItemType.UNIT_LABEL + "\u2887";
            } else {
                return String.valueOf(item.getQuantity());
            }
        }

        @Override
        public void onBeforeLayout() {
            // The list model places each row's Transaction in userData before layout, and every
            // label is rewritten here because cells are recycled.
            item = (Transaction) userData;

            if (item == headerItem) {
                dateLabel.setJustify(Alignment.CENTER);
                dateLabel.setText(getText(1200));
                typeLabel.setJustify(Alignment.CENTER);
                typeLabel.setText(getText(1201));
                amountLabel.setJustify(Alignment.CENTER);
                amountLabel.setText("\u2886/\u2852");
            } else {
                dateLabel.setJustify(Alignment.MIN);
                SimpleDateFormat df = SceneManager
                        .getInstance().isScreenWider()
                        ? fullDateFormat : shortDateFormat;
                // The date format follows the screen width at layout time.
                dateLabel.setText(df.format(item.getDate()));
                typeLabel.setJustify(Alignment.MIN);
                typeLabel.setText(describeItem(item));

                // gc starts as the balance after the transaction and tc as the bonus. The
                // adjustments below turn them into the signed values to display.
                int gc = item.getUnicoinsAfter();
                int tc = item.getUnicoinsBonus();

                // Received gifts are shown negated; with a balance of 50 and a bonus of 0 after
                // the gift, the cell shows -50.
                if (item.getSource() == Transaction.TransactionSource.CLIENT_SIDE_ONLY_GIFT_RECEIVED) {
                    tc = -tc;
                    gc = -gc;
                }
                // a bank purchase shows only one counter, taken from getUnicoinsAfter()
                if (item.getSource() == Transaction.TransactionSource.CLIENT_SIDE_ONLY_PURCHASE_FROM_BANK)
                {
                    tc = gc;
                    gc = 0;
                }

                amountLabel.setJustify(Alignment.MAX);
                // A non-zero tc comes first, with gc on a second line when it is also non-zero. A
                // plus sign is added only for positive values, so tc = 5 and gc = -20 show as "+5"
                // over "-20".
                if (tc != 0) {
                    textBuilder.reset().append('\u250e')
                            .appendWide(6741503)
                            .appendText(tc > 0 ? "+" : "")
                            .appendInt(tc);
                    textBuilder.append('\u2510');
                    if (gc != 0) {
                        // both counters changed
                        textBuilder.appendText("\n").append('\u250e')
                                .appendWide(16776960)
                                .appendText(gc > 0 ? "+" : "")
                                .appendInt(gc);
                        textBuilder.append('\u2510');
                    }
                } else if (gc != 0) {
                    textBuilder.reset().append('\u250e')
                            .appendWide(16776960)
                            .appendText(gc > 0 ? "+" : "")
                            .appendInt(gc);
                    textBuilder.append('\u2510');
                } else {
                    // Falls back to amountText when both counters are zero.
                    textBuilder.reset().appendText(amountText(item));
                }
                amountLabel.setText(textBuilder.toString());
            }
        }
    }
}
