/*
 * Applies server-side item settings from command 57 to the shared ItemType constants. hasPayload
 * skips to tag 279 and passes each tag 280 to updateItem. updateItem compares the received values
 * with the current ones, writes them back when any differ, and sets changed.
 */
package app.request;

import app.command.ServerCommand;
import app.shop2.ItemType;
import app.valratro.MarkupReader;

public class ItemUpdateRequest extends ServerCommand {
    /**
     * Set true when at least one item was disabled or had a field rewritten. This class never
     * clears it, so it stays true once set.
     */
    public boolean changed;

    public ItemUpdateRequest() {
        super((byte) 57);
    }

    private void updateItem(MarkupReader reader) {
        // Unknown ordinals give null, and that entry is skipped.
        ItemType type = ItemType.fromOrdinal(reader.getIntAttr((short) 3));
        if (type == null) {
            return;
        }

        boolean enabled = reader.hasAttr((short) 149);
        boolean featured = reader.hasAttr((short) 282);
        int price = reader.getIntAttr((short) 283);
        int fiatPrice = reader.getIntAttr((short) 382);
        int offset = reader.getIntAttr((short) 281);
        int quantity = reader.getIntAttr((short) 350);
        boolean premium = reader.hasAttr((short) 351);
        boolean isNew = reader.hasAttr((short) 352);
        boolean hasOffer = reader.hasAttr((short) 363);
        int uses = reader.getIntAttr((short) 421);
        int tokens = reader.getIntAttr((short) 419);
        // This global is overwritten by every entry, so the last item in the reply wins. It does
        // not count toward changed.
        ItemType.shopSetting = reader.getIntAttr((short) 420);

        // Items can only be switched off here. A reply marking a disabled item as enabled leaves
        // it disabled.
        if (type.isEnabled() != enabled) {
            if (!enabled) {
                type.setEnabled(false);
                changed = true;
            }
        }

        // The fiat price travels as thousandths, so the stored float is scaled back and truncated
        // before comparing. For example, a reply value of 1990 is stored as 1.99f.
        if (type.featured != featured ||
                type.price != price ||
                (int) (type.gemPrice * 1000.0f) != fiatPrice ||
                type.quantity != quantity ||
                type.offset != offset ||
                type.premium != premium ||
                type.isNew != isNew ||
                type.hasOffer != hasOffer ||
                type.uses != uses ||
                type.tokens != tokens) {

            type.featured = featured;
            type.price = price;
            type.gemPrice = fiatPrice / 1000.0f;
            type.quantity = quantity;
            type.offset = offset;
            type.premium = premium;
            type.isNew = isNew;
            type.hasOffer = hasOffer;
            type.uses = uses;
            type.tokens = tokens;
            changed = true;
        }
    }

    @Override
    public boolean hasPayload() {
        xmlParser.setData(responseBody);
        if (!xmlParser.skipToTagAt((short) 279, 3)) {
            return false;
        }
        while (!xmlParser.isDocEnd()) {
            int i = xmlParser.nextEvent();
            if (xmlParser.matchesTag(i, (short) 280)) {
                updateItem(xmlParser);
            }
        }
        return true;
    }
}
