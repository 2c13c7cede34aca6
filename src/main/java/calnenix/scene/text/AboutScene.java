/*
 * Builds the About page. The title joins the app name with the canvas version, and the body is one
 * markup string of links, credits and diagnostics, shown centered. buildAboutText writes, in
 * order: the optional link block, a divider, credit sections (each a header and a list of flagged
 * names), translator sections labelled with each language's native name, then library and device
 * details. Section headers and framed headers wrap their text in the same pair of marker
 * characters, so the rich-text view styles them alike.
 */
package calnenix.scene.text;

import app.battle.UnitSystem;
import app.config.GameConfig;
import app.chat2.ChatText;
import ads.AdsHandler;
import app.render.AppInstance;
import app.render.GameApplication;
import app.seats.TextBuilder;
import app.ui3.Language;
import app.ui3.UiFactory;

import ui.widget.Alignment;

import calnenix.CalneNixCanvas;

public class AboutScene
		extends TextScene {
	/**
	 * Sets body directly instead of through the inherited wrapping, and replaces the default left
	 * alignment with centered text.
	 */
	public AboutScene() {

		this.title = GameConfig.appName + "\u2122 " + canvas.appVersion;
		this.body = buildAboutText(this.canvas);
		this.alignment = Alignment.CENTER;
	}

	/**
	 * Prefixes the name with the chat glyph for the given code, followed by an em space.
	 */
	private static String formatEntry(String countryCode, String name) {
		return ChatText.glyphForName(countryCode) + "\u2003" + name;
	}

	/**
	 * Surrounds the names with blank lines and puts one name on each line. Two names "A" and "B"
	 * produce "\nA\nB\n\n".
	 */
	private static void appendNames(StringBuilder out, String... names) {
		out.append('\n');
		for (String n : names) {
			out.append(n);
			out.append('\n');
		}
		out.append('\n');
	}

	private static String buildAboutText(CalneNixCanvas canvas) {
		UiFactory.getInstance2();
		TextBuilder tb = new TextBuilder();
		StringBuilder sb = new StringBuilder();
		AdsHandler ads = AppInstance.getInstance().getAdsHandler();

		sb.append("\n");
		// The whole link block, including the rating and support links, is written only when the
		// config enables links.
		if (GameConfig.showLinks) {
			sb.append("<a href='" + GameConfig.getWwwUrl() + "'>");
			sb.append("<img id='25'>");

			sb.append("studio.example");
			sb.append("</a>");
			sb.append("\n");
			sb.append("\n");

			// The rating prompt and store link are added only when the rate-us dialog is allowed.
			if (!GameApplication.rateUsDialogNotAllowed()) {

				sb.append(canvas.getText(169));

				sb.append("\n");
				sb.append("\n");


				sb.append("<a href='" + ads.getStoreUrl() + "'>");
				sb.append("<img id='34'>");

				sb.append(canvas.getText(1061));
				sb.append("</a>");
				sb.append("\n");
				sb.append("\n");
				sb.append("\n");
			}

			sb.append(canvas.getText(892));

			sb.append("\n");
			sb.append("\n");

			sb.append("<a href='mailto:support@studio.example'>");
			sb.append("<img id='26'>");

			sb.append("support@studio.example");
			sb.append("</a>");

			sb.append("<a href='" + GameConfig.getForumUrl() + "'>");
			sb.append("<img id='25'>");

			sb.append(canvas.getText(778));
			sb.append("</a>");

			sb.append("\n");
		}
		sb.append("---");
		sb.append("\n");
		sb.append("\n");

		sb.append(sectionHeader(884));
		appendNames(sb,
				formatEntry("8L", "Owen Marsh"),
				formatEntry("8L", "Sam Taylor"));
		sb.append(sectionHeader(885));
		appendNames(sb,
				formatEntry("BE", "Chris Walker"),
				formatEntry("6M", "Jordan Lee"),
				formatEntry("MX", "Casey Hayes"));
		sb.append(sectionHeader(886));
		appendNames(sb,
				formatEntry("BE", "Chris Walker"),
				formatEntry("8L", "Pilot01"),
				formatEntry("UY", "Dana Price"),
				formatEntry("2Y", "Pilot02"),
				formatEntry("US", "Pilot03"),
				formatEntry("US", "Morgan Ellis"),
				formatEntry("UY", "Drew Bennett"),
				formatEntry("US", "Jamie Carter"),
				formatEntry("US", "Riley Grant"));
		sb.append(sectionHeader(887));
		appendNames(sb, formatEntry("UY", "Avery Cole"));
		sb.append(sectionHeader(888));
		appendNames(sb,
				formatEntry("US", "Quinn Foster"),
				formatEntry("ES", "Blake Turner"),
				formatEntry("6K", "Cameron Hill"),
				formatEntry("6K", "Reese Ward"),
				formatEntry("6M", "Logan Gray"),
				formatEntry("6O", "Emery Stone"),
				formatEntry("6M", "Hayden Cross"),
				formatEntry("MD", "Rowan Hughes"));
		sb.append(sectionHeader(914));
		appendNames(sb, "Skyler Moss");
		sb.append(sectionHeader(889));
		appendNames(sb, "Nora Bell", "Frankie Shaw", "Iris Lane", "Pilot04");
		sb.append(sectionHeader(1632));
		appendNames(sb,
				formatEntry("LK", "Pilot05"),
				formatEntry("NO", "Pilot06"),
				formatEntry("MK", "Pilot07"),
				formatEntry("2N", "Pilot08"),
				formatEntry("UW", "Pilot09"),
				formatEntry("1S", "Pilot10"),
				formatEntry("RU", "Pilot11"),
				formatEntry("8L", "Pilot01"),
				formatEntry("2W", "Pilot12"));

		// Translator headers reuse one text id with a different language byte. Each header reads
		// as that text, then " - ", then the language's native name and a colon.
		sb.append(translatorLine(canvas, 890, (byte) 6));
		appendNames(sb, formatEntry("IT", "Lena"), formatEntry("IT", "Omar Lind"));

		sb.append(translatorLine(canvas, 890, (byte) 5));
		appendNames(sb, formatEntry("PE", "Diego Ramos"), formatEntry("ES", "Mateo Cruz"));

		sb.append(translatorLine(canvas, 890, (byte) 1));
		appendNames(sb, formatEntry("BR", "Pilot13"), formatEntry("BR", "Bruno Lima"), formatEntry("BR", "Caio Souza"));

		sb.append(translatorLine(canvas, 890, (byte) 2));
		appendNames(sb, formatEntry("FR", "Hugo Martin"), formatEntry("FR", "Louis Bernard"), formatEntry("FR", "Pilot14"), formatEntry("FR", "Pilot15"));

		sb.append(translatorLine(canvas, 890, (byte) 7));
		appendNames(sb, formatEntry("PL", "Piotr Nowak"));

		// This header is a fixed string rather than one built from a language entry.
		sb.append(framedHeader("Deutscher \u00dcbersetzer:"));
		appendNames(sb, formatEntry("DE", "Pilot16"), formatEntry("DE", "Jonas Weber"));

		sb.append(translatorLine(canvas, 890, (byte) 12));
		appendNames(sb,
				formatEntry("CN", "Pilot17"),
				formatEntry("CN", "Pilot18"),
				formatEntry("CN", "Pilot19"),
				formatEntry("CN", "Pilot18"),
				formatEntry("CN", "Pilot20"),
				formatEntry("CN", "Pilot21"),
				formatEntry("CN", "Pilot22"));

		sb.append(translatorLine(canvas, 890, (byte) 3));
		appendNames(sb, formatEntry("8L", "Pilot01"), formatEntry("RR", "Pilot23"));

		sb.append(sectionHeader(891));
		appendNames(sb,
				formatEntry("UY", "Dana"),
				formatEntry("1L", "Pilot17"),
				formatEntry("NO", "Pilot06"),
				formatEntry("1N", "Pilot19"),
				formatEntry("PL", "Pilot24"),
				formatEntry("1L", "Pilot25"),
				formatEntry("7U", "Pilot26"),
				formatEntry("8I", "Pilot27"),
				formatEntry("2S", "Pilot28"),
				formatEntry("UW", "Pilot29"),
				formatEntry("PL", "Pilot30"),
				formatEntry("GU", "Pilot31"),
				formatEntry("UW", "Pilot09"),
				formatEntry("ES", "Pilot32"),
				formatEntry("2Y", "Pilot02"),
				formatEntry("DE", "Pilot16"),
				formatEntry("CA", "Pilot33"));
		sb.append("\n");

		sb.append(framedHeader("\u00a92019 Acme Games"));
		sb.append("\n");
		sb.append(framedHeader(canvas.getText(168)));
		sb.append("\n");
		sb.append("\n");
		// tb is reset before each line and appended to sb through its string form, so one builder
		// serves every line.
		sb.append(tb.reset().appendText("Lib").append('\u250e').appendWide(0xE44D3C).appendText("GDX").append('\u250e').appendWide(0x808080).appendText(" ").appendText("1.12.1"));

		// The extra toolchain lines appear only on iOS.
		if (GameApplication.isIOS()) {
			sb.append("\n");
			sb.append(tb.reset().append('\u250e').appendWide(0x93C623).appendText("MobiDevelop").append('\u250e').appendWide(0x808080).appendText(" ").appendText("2.3.20"));
			sb.append("\n");
			sb.append(tb.reset().append('\u250e').appendWide(0x3675AA).appendText("Xcode").append('\u250e').appendWide(0x808080).appendText(" ").appendText("8.2.1"));
		}

		// The push-token and billing lines appear only on Android or an emulator. A missing token
		// prints the literal "null", and the billing line is skipped when no billing service
		// exists.
		if (GameApplication.isAndroid() || GameApplication.isEmulator()) {
			sb.append(tb.reset().appendText("\n").appendText(framedHeader("PN:" + (ads.getPushToken() == null ? "null" : ads.getPushToken()))).appendText("\n"));
			if (ads.getBillingService() != null) {
				sb.append(tb.reset().appendText(framedHeader("IAP:" + ads.getBillingService().getImplementationName())).appendText("\n"));
			}
		}

		// The page always ends with framed diagnostics: DPI, build time and unit system version.
		sb.append(framedHeader("DPI:" + AppInstance.getInstance().getDpi()));
		sb.append("\n" + framedHeader(canvas.buildTime));
		sb.append("\n" + framedHeader("Units system v" + UnitSystem.version));

		sb.append("\n\n");

		return sb.toString();
	}

	private static String translatorLine(CalneNixCanvas canvas, int textId, byte lang) {
		return framedHeader(canvas.getText(textId) + " - " + Language.get(lang).nativeName + ":");
	}

	/**
	 * Looks up the localized text for the id and frames it the same way framedHeader does.
	 */
	private static String sectionHeader(int textId) {
		return '\u2501' + UiFactory.getInstance2().getLocalizedText(textId) + '\u2505';
	}

	private static String framedHeader(String text) {
		return '\u2501' + text + '\u2505';
	}
}
