/*
 * Serializable record of one change to a player's unicoin and token balances, holding the item,
 * quantity, bonuses, source and an optional receiver. Instances sort by date through compareTo,
 * and toString renders the fields as one string. Within this class the id, order id and token
 * balances before and after are read only by toString.
 */
package app.shop2;

import java.io.Serializable;
import java.util.Date;

import app.battle.CommandType;

public class Transaction implements Serializable, Comparable<Transaction> {

    private Integer transactionId;

    private String orderId;

    private ItemType sku;

    private Date date;

    private int quantity;

    private int unicoinsBefore;

    private int unicoinsAfter;

    private int tokensBonus;

    private int unicoinsBonus;

    private int tokensBefore;

    private int tokensAfter;

    private CommandType player;

    private CommandType receiver;

    /**
     * Defaults to an empty string, so toString prints nothing rather than null when no notes were
     * set.
     */
    private String notes = "";

    private TransactionSource source;

    public Date getDate() {
        return date;
    }

    public String getNotes() {
        return notes;
    }

    public CommandType getPlayer() {
        return player;
    }

    public int getQuantity() {
        return quantity;
    }

    public CommandType getReceiver() {
        return receiver;
    }

    public ItemType getSku() {
        return sku;
    }

    public TransactionSource getSource() {
        return source;
    }

    public int getUnicoinsAfter() {
        return unicoinsAfter;
    }

    public int getUnicoinsBefore() {
        return unicoinsBefore;
    }

    public int getUnicoinsBonus() {
        return unicoinsBonus;
    }

    public int getTokensBonus() {
        return tokensBonus;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setPlayer(CommandType player) {
        this.player = player;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setReceiver(CommandType receiver) {
        this.receiver = receiver;
    }

    public void setSku(ItemType sku) {
        this.sku = sku;
    }

    public void setSource(TransactionSource source) {
        this.source = source;
    }

    public void setUnicoinsAfter(int unicoinsAfter) {
        this.unicoinsAfter = unicoinsAfter;
    }

    public void setUnicoinsBefore(int unicoinsBefore) {
        this.unicoinsBefore = unicoinsBefore;
    }

    public void setUnicoinsBonus(int unicoinsBonus) {
        this.unicoinsBonus = unicoinsBonus;
    }

    public void setTokensBonus(int tokensBonus) {
        this.tokensBonus = tokensBonus;
    }

    @Override
    public String toString() {
        // The receiver part is added only when a receiver is set; otherwise the text ends right
        // after the notes.
        return "UnicoinTransaction{" +
                "id=" + transactionId +
                ", sku=" + sku +
                ", orderId=" + orderId +
                ", source=" + source +
                ", date=" + date +
                ", quantity=" + quantity +
                ", unicoinsBefore=" + unicoinsBefore +
                ", unicoinsAfter=" + unicoinsAfter +
                ", tokensBefore=" + tokensBefore +
                ", tokensAfter=" + tokensAfter +
                ", player=" + player +
                ", notes=" + notes +
                ((receiver==null)?"":(", receiver="+receiver))+
                '}';
    }

    @Override
    public int compareTo(Transaction o) {
        // Orders oldest first. Both transactions need a date: a null own date fails on the call,
        // and Date.compareTo throws NullPointerException on a null argument.
        return getDate().compareTo(o.getDate());
    }

    /**
     * Where a transaction came from; toString prints it by constant name.
     */
    public static enum TransactionSource {
        SHOP,
        REFUND,
        PARTIAL_REFUND,
        TOURNAMENT_PRIZE,
        CLIENT_SIDE_ONLY_GIFT_RECEIVED,
        CLIENT_SIDE_ONLY_PURCHASE_FROM_BANK, REWARD

    }

}
