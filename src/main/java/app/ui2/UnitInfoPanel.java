/*
 * Fills a list scene with the stat sheet of one unit type. showUnitInfo clears the menu items and
 * then appends rows in a fixed order: title and cost; special, supply, defense and attack values;
 * domain; then the production, population and percentage sections; build and transport flags;
 * moves and build time; stat rows; and role rows, before refreshing the layout. Every helper
 * appends to the inherited menuItems and shares one TextBuilder. Each string taken from the
 * builder is therefore converted with toString before the next reset.
 */
package app.ui2;

import app.battle.Game;
import app.battle.UnitType;
import app.seats.TextBuilder;
import text.StringUtils;
import calnenix.menu.GameListScene;

public class UnitInfoPanel extends GameListScene {
	/**
	 * Scratch builder shared by buildTitle, speciesLabel and the production rows. Each use resets
	 * it first, so its contents are only valid until the next helper call.
	 */
	private final TextBuilder textBuilder = new TextBuilder();

	public UnitInfoPanel() {
		setForceSelect(true);
	}

	/**
	 * Skipped entirely when the type has no percentages. Otherwise it writes a heading, one row
	 * per playable domain with a positive value, and a blank spacer row.
	 */
	private void addPercentLines(UnitType type) {
		if (!type.hasPercentages()) {
			return;
		}
		menuItems.addTextAction(getText(1394) + "...", 1393, 1395);
		for (UnitType.Domain d : UnitType.Domain.values()) {
			if (!d.isPlayable()) {
				continue;
			}
			// Percentages and production are arrays indexed by Domain ordinal.
			short value = type.percentages[d.ordinal()];
			if (value <= 0) {
				continue;
			}
			String domainLabel = speciesLabel(d);
			String pct = "\u286a\u2004" + value + "%";
			menuItems.addDescribedItem(domainLabel, pct, 1393, 1395);
		}
		menuItems.addItem("", "");
	}

	/**
	 * Adds one production row per playable domain, using the extended row form that also carries
	 * the bonus whenever the bonus is nonzero. The aquatic domain gets a second row with the extra
	 * amount added.
	 */
	private void addProductionLines(Game game, UnitType type) {
		menuItems.addTextAction(getText(922) + "...", 946, 947);
		for (UnitType.Domain d : UnitType.Domain.values()) {
			if (d.isPlayable()) {
				short value = type.production[d.ordinal()];
				String displayValue = "\u285f\u2004" + value;
				if (d == UnitType.Domain.AQUATIC) {
					if (type.getBonusValue() != 0) {
						menuItems.addValueItemExtended(speciesLabel(d), displayValue, value, type.getBonusValue(), (int) game.getDomainValue(d), 946, 947);
					} else {
						menuItems.addValueItemFull(speciesLabel(d), displayValue, value, (int) game.getDomainValue(d), 947);
					}
					// The combined water amount is clamped at zero for display and for the bar
					// value. For example, value 3 with extra -5 shows 0, and value 3 with extra 2
					// shows 5.
					int waterAmount = type.getExtraAmount() + value;
					displayValue = "\u285f\u2004" + Math.max(0, waterAmount);
					if (type.getBonusValue() != 0) {
						menuItems.addValueItemExtended(textBuilder.reset().appendText(getText(1595)).appendText(" ").appendDottedStart().append('⢄').appendBarEnd().toString(), displayValue, Math.max(0, value + type.getExtraAmount()), type.getBonusValue(), (int) game.getDomainValue(d), 946, 947);
					} else {
						menuItems.addValueItemFull(textBuilder.reset().appendText(getText(1595)).appendText(" ").appendDottedStart().append('⢄').appendBarEnd().toString(), displayValue, Math.max(0, value + type.getExtraAmount()), (int) game.getDomainValue(d), 947);
					}
				} else {
					if (type.getBonusValue() != 0) {
						menuItems.addValueItemExtended(speciesLabel(d), displayValue, value, type.getBonusValue(), (int) game.getDomainValue(d), 946, 947);
					} else {
						menuItems.addValueItemFull(speciesLabel(d), displayValue, value, (int) game.getDomainValue(d), 947);
					}
				}
			}
		}
		// Adds a separate bonus row with different label text for positive and negative bonuses.
		// The bar uses the magnitude, so a bonus of -2 passes 2 as the value and 3 as the maximum.
		if (type.getBonusValue() != 0) {
			if (type.getBonusValue() > 0) {
				menuItems.addValueItemExtended(textBuilder.reset().appendText(getText(1597)).appendText(" ").append('⢄').appendText(":").toString(), "\u285f\u2004" + type.getBonusValue(), type.getBonusValue(), type.getBonusValue(), type.getBonusValue() + 1, 946, 947);
			} else {
				menuItems.addValueItemExtended(textBuilder.reset().appendText(getText(1598)).appendText(" ").append('⢄').appendText(":").toString(), "\u285f\u2004" + type.getBonusValue(), -type.getBonusValue(), type.getBonusValue(), -type.getBonusValue() + 1, 946, 947);
			}
		}
		// Max is written first, then "-min" only when the two differ: max 5 and min 3 give "5-3",
		// while equal values give just "5".
		String value = "" + type.getMaxValue() + (type.getMinValue() != type.getMaxValue() ? "-" + type.getMinValue() : "");
		menuItems.addActionItem(199, value, 942, 943);
		if (type.getSpecialValue() > 0) {
			boolean isUnderwaterAttack = type.domain == UnitType.Domain.AQUATIC;
			int lineColor = isUnderwaterAttack ? 1582 : 1583;
			int valueColor = isUnderwaterAttack ? 1584 : 1585;
			int lineText = isUnderwaterAttack ? 1573 : 1574;
			// The bonus range is the other way round, min first: min 2 and max 4 give "2-4".
			value = "" + type.getMinBonus() + (type.getMaxBonus() != type.getMinBonus() ? "-" + type.getMaxBonus() : "");
			menuItems.addActionItem(lineText, value, valueColor, lineColor);
		}
	}

	/**
	 * Strength is scaled against the game-wide maximum. Types with a special value also get a
	 * bonus-strength row whose ids depend on whether the type is aquatic.
	 */
	private void addPopulationLines(Game game, UnitType type) {
		String displayValue = "\u2860\u2004" + type.getStrength();
		menuItems.addValueItemFull(getText(200), displayValue, type.getStrength(), game.getMaxStrength(), 949);
		if (type.getSpecialValue() > 0) {
			boolean isUnderwater = type.domain == UnitType.Domain.AQUATIC;
			String label = getText(isUnderwater ? 1569 : 1570);
			displayValue = "\u2860\u2004" + type.getBonusStrength();
			int labelColor = isUnderwater ? 1578 : 1579;
			int valueColor = isUnderwater ? 1588 : 1589;
			menuItems.addValueItemRange(label, displayValue, type.getBonusStrength(), game.getMaxBonus(), valueColor, labelColor);
		}
		menuItems.addItem("", "");
	}

	/**
	 * Each qualifying property adds its own role row, so one type can show several. The three kind
	 * checks at the end are mutually exclusive because a type has a single kind.
	 */
	private void addRoleLines(UnitType type) {
		if (type.getStrength() > 0) {
			menuItems.addActionItem(202, getText(95), 962, 963);
		}
		if (type.getSpecialValue() > 0) {
			if (type.domain == UnitType.Domain.AQUATIC) {
				menuItems.addActionItem(202, getText(1549), 1550, 1551);
				menuItems.addActionItem(1552, gameData.getYesNoText(true), 1553, 1554);
				menuItems.addFullItem(gameData.getLocalizedText(1556), gameData.getYesNoText(true), getText(988), StringUtils.replaceCharWithString(getText(1555), '#', type.getRange() + ""));
			} else {
				menuItems.addActionItem(202, getText(211), 960, 961);
				menuItems.addActionItem(96, gameData.getYesNoText(true), 986, 987);
				menuItems.addFullItem(gameData.getLocalizedText(97), gameData.getYesNoText(true), getText(988), StringUtils.replaceCharWithString(getText(989), '#', type.getRange() + ""));
			}
		}
		if (type.getSupplyRange() > 0) {
			menuItems.addActionItem(202, getText(209), 958, 959);
		}
		if (type.kind == UnitType.UnitKind.ENGINEER) {
			menuItems.addActionItem(202, getText(94), 974, 975);
		}
		if (type.kind == UnitType.UnitKind.ASSIMILATOR) {
			menuItems.addActionItem(202, getText(93), 974, 975);
		}
		if (type.kind == UnitType.UnitKind.INFECTOR) {
			menuItems.addActionItem(202, getText(92), 974, 975);
		}
	}

	/**
	 * Each of speed, vision and evade adds a row only when positive.
	 */
	private void addStatLines(UnitType type) {
		if (type.getSpeed() > 0) {
			menuItems.addActionItem(205, getText(206), 976, 977);
		}
		if (type.getVision() > 0) {
			menuItems.addActionItem(205, getText(207), 978, 979);
		}
		if (type.getEvade() > 0) {
			menuItems.addActionItem(205, getText(208), 980, 981);
		}
	}

	/**
	 * Builds the cost followed by a glyph. When the type is disabled, that text is wrapped in a
	 * reduced-alpha red colour block, and the block opened here must be closed by closeBox before
	 * toString.
	 */
	private String buildTitle(UnitType type, boolean isEnabled) {
		textBuilder.reset();
		if (!isEnabled) {
			// red, reduced alpha
			textBuilder.openColorAlpha(0x60, 0xff0000, true, false);
			textBuilder.appendCode(-4);
		}
		textBuilder.appendInt(type.getCost());
		textBuilder.append('\u281c');
		if (!isEnabled) {
			textBuilder.closeBox();
		}
		return textBuilder.toString();
	}

	/**
	 * Returns the domain name plus a colon. It resets the shared builder, so it must not be called
	 * while another string is still being built in it.
	 */
	private String speciesLabel(UnitType.Domain d) {
		return textBuilder.reset().appendEnumName(d, false).appendText(":").toString();
	}

	/**
	 * Rebuilds the whole list on each call, so repeated calls replace rather than accumulate rows.
	 */
	public void showUnitInfo(Game game, UnitType type, boolean isEnabled) {
		menuItems.items.clear();
		menuItems.addItem("", "");
		boolean isWaterUnit = type.domain == UnitType.Domain.AQUATIC;
		// Types with zero priority show a fixed text instead of the cost title.
		String unitName = type.getPriority() != 0 ? buildTitle(type, isEnabled) : getText(181);
		menuItems.addActionItem(195, unitName, 940, 941);
		menuItems.addValueItem(197, type.getCost(), game.getMaxStat(), 945);
		if (type.getSpecialValue() > 0) {
			// GROUND_LIGHT types label their special value with a different text id than all other
			// domains.
			if (type.domain == UnitType.Domain.GROUND_LIGHT) {
				menuItems.addValueItem(1605, type.getSpecialValue(), game.getMaxStat(), 945);
			} else {
				menuItems.addValueItem(1596, type.getSpecialValue(), game.getMaxStat(), 945);
			}
		}
		if (type.getSupplyRange() > 0) {
			menuItems.addValueItem(209, type.getSupplyRange(), game.getMaxStat(), 959);
		}
		menuItems.addValueItem(198, type.getDefensePower(), game.getMaxAttackStat(), 957);
		if (type.getSpecialValue() > 0) {
			int attackLabel = isWaterUnit ? 1571 : 1572;
			int lineColor = isWaterUnit ? 1580 : 1581;
			int attackColor = isWaterUnit ? 1586 : 1587;
			menuItems.addValueItemWithKey(attackLabel, type.getStrength(), game.getMaxRangeStat(), attackColor, lineColor);
		}
		menuItems.addActionItem(921, textBuilder.reset().appendEnumName(type.domain, true).toString(), 938, 939);
		menuItems.addItem("", "");
		addProductionLines(game, type);
		addPopulationLines(game, type);
		addPercentLines(type);
		menuItems.addActionItem(203, gameData.getYesNoText(type.isBuildable()), 950, 951);
		menuItems.addActionItem(204, gameData.getYesNoText(type.isTransport()), 952, 953);
		// The special-only flag row appears only for aquatic types with a special value.
		if (isWaterUnit && type.getSpecialValue() > 0) {
			menuItems.addActionItem(1575, gameData.getYesNoText(type.isSpecialOnly()), 1576, 1577);
		}
		menuItems.addValueItem(196, type.getMoves(), game.getMaxMoves(), 971);
		menuItems.addValueItem(210, type.getBuildTime(), game.getMaxBuildStat(), 955);
		addStatLines(type);
		addRoleLines(type);
		// Layout is refreshed once, after every row has been appended.
		refreshLayout();
	}
}
