/*
 * Edits a date as text in a year-month-day pattern: setFromText parses typed text into a Date, and
 * formatValue renders a Date back in that pattern, adding the non-editable marker when needed.
 */
package app.property;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import calnenix.menu.GameListScene;
import calnenix.scene.dialog.DialogScene;

public abstract class DateProperty extends TextEditorProperty<Date> {

    private DateFormat formatter;

    /**
     * Creates a new instance of DateProperty
     */
    public DateProperty(String title, Date value) {
        super(title, value);
    }

    /**
     * Built lazily because Property's constructor calls formatValue before this class's own setup
     * runs. Non-lenient parsing rejects a day past the month's end instead of rolling it into the
     * next month.
     */
    private DateFormat dateFormat() {
        if (formatter == null) {
            formatter = new SimpleDateFormat("yyyy-MM-dd");
            formatter.setLenient(false);
        }
        return formatter;
    }

    @Override
    protected void setFromText(GameListScene owner, String value) {
        try {
            // If parsing fails, typedValue and the display text keep their previous values. The layout
            // is refreshed in either case.
            typedValue = dateFormat().parse(value);
            this.value = formatValue(typedValue);
            onValueChanged(typedValue);
        } catch (Exception ex) {
            DialogScene.showMessage("Incorrect format: date must be 'YYYY-MM-DD' instead of '" + value + "'");
        }
        owner.refreshLayout();
    }

    @Override
    public String formatValue(Date date) {
        String str = dateFormat().format(date);
        if (!isEditable()) {
            str = "\u2844 " + str;
        }
        return str;
    }
}
