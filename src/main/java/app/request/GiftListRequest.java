/*
 * Fetches the gift and reward history as command 60 and turns each entry tag 304 of the reply into
 * a Transaction in the public gifts list. hasPayload skips to tag 305, hands gift tags to
 * parseGift and every other event to the shared player-field reader, then orders the list.
 * parseGift fills amounts, item, source, date and notes, and attaches a CommandType only for
 * received gifts or gift items.
 */
package app.request;

import app.battle.CommandType;
import app.command.ServerCommand;
import app.request3.GameLoadRequest;
import app.shop2.ItemType;
import app.shop2.Transaction;
import app.valratro.MarkupReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class GiftListRequest extends ServerCommand {
    public final ArrayList<Transaction> gifts = new ArrayList<>();

    public GiftListRequest() {
        super((byte) 60);
    }

    private CommandType parseGiftDetails(MarkupReader reader) {
        CommandType details = new CommandType();
        details.id = reader.getIntAttr((short) 5);
        details.name = reader.getStringAttr((short) 82);
        details.description = reader.getStringAttr((short) 229);
        details.mask = reader.getLongAttr((short) 265);

        return details;
    }

    private Transaction parseGift(MarkupReader reader) {
        Transaction gift = new Transaction();

        // When attribute 97 is zero the SKU stays null even if attribute 280 holds a valid
        // ordinal.
        boolean hasSku = reader.getIntAttr((short) 97) != 0;

        gift.setQuantity(reader.getIntAttr((short) 289));
        gift.setUnicoinsBefore(0);
        // Amounts arrive with the opposite sign and are negated, so an attribute 118 of 50 is
        // stored as -50.
        gift.setUnicoinsAfter(-reader.getIntAttr((short) 118));
        gift.setTokensBonus(0);
        gift.setUnicoinsBonus(-reader.getIntAttr((short) 383));

        // An ordinal at or past the enum size gives a null SKU rather than an index error.
        if (ItemType.values().length > reader.getIntAttr((short) 280)) {
            gift.setSku(hasSku ? ItemType.values()[reader.getIntAttr((short) 280)] : null);
        } else {
            gift.setSku(null);
        }

        // Unknown source ordinals fall back to REWARD.
        if (Transaction.TransactionSource.values().length > reader.getIntAttr((short) 298)) {
            gift.setSource(Transaction.TransactionSource.values()[reader.getIntAttr((short) 298)]);
        } else {
            gift.setSource(Transaction.TransactionSource.REWARD);
        }

        gift.setDate(new Date(reader.getLongAttr((short) 2)));
        gift.setNotes(reader.getStringAttr((short) 236));

        // For CLIENT_SIDE_ONLY_GIFT_RECEIVED entries the details go to setPlayer. Otherwise only
        // an item whose isGift is true gets them as receiver, and other entries carry no details.
        if (gift.getSource() == Transaction.TransactionSource.CLIENT_SIDE_ONLY_GIFT_RECEIVED) {
            gift.setPlayer(parseGiftDetails(reader));
        } else {
            if ((gift.getSku() != null) && gift.getSku().isGift()) {
                gift.setReceiver(parseGiftDetails(reader));
            }
        }

        return gift;
    }

    @Override
    public boolean hasPayload() {
        xmlParser.setData(responseBody);
        if (!xmlParser.skipToTagAt((short) 305, 3)) {
            return false;
        }

        while (!xmlParser.isDocEnd()) {
            int i = xmlParser.nextEvent();
            if (xmlParser.matchesTag(i, (short) 304)) {
                gifts.add(parseGift(xmlParser));
            } else {
                // The player's fields after the list, as a shop reply gives them: the balance that gifts changed.
                GameLoadRequest.readField(xmlParser, canvas.loggedPlayer, i);
            }
        }

        // Sorting by Transaction's natural order and then reversing leaves the list in that order
        // descending.
        Collections.sort(gifts);
        Collections.reverse(gifts);
        return true;
    }
}
