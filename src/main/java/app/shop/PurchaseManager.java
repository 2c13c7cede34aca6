/*
 * Runs the in-app store. It fills the titles, descriptions and sort order of store item types from
 * localized texts, loads the billing inventory into the shop and subscription scenes, starts
 * purchases behind a blocking loading scene and settles finished purchases. A purchase goes from
 * purchaseItem to purchaseWithLoading, whose loading scene calls startPurchase from its start
 * task. A successful billing answer goes to processPurchaseWithPayload, which sends a
 * ConsumePurchaseRequest. That request's PurchaseCallback queues a SubscriptionRefreshTask as a
 * scene manager pre-update task, and the task calls onPurchaseResult, which shows the reward
 * dialogs and records analytics. registerStoreItems runs once per initialized flag, and refresh
 * and setInitialized can clear that flag.
 */
package app.shop;

import app.animation.ShaderType;
import app.battle.CommandType;
import app.battle.DailyChallengeState;
import app.billing.BillingService;
import app.billing.PremiumOffer;
import app.billing.PremiumOffer.OfferBadge;
import app.billing.ProductInfo;
import app.billing.ProductInfo.ProductType;
import app.billing.ProductInfo.SkuCode;
import app.billing.PurchaseInfo;
import app.command.CommandListener;
import app.config.GameConfig;
import app.request.ConsumePurchaseRequest;
import app.seats.TextBuilder;
import app.shop2.ItemType;
import app.shop2.TimedOffer;
import app.ui3.Country;
import app.ui3.CountryIndex;
import app.ui3.UiFactory;
import app.render.AppInstance;
import app.render.GameApplication;
import jg.platform.iap.impl.GooglePlayBilling;
import game.scene.SceneManager;
import text.StringUtils;
import calnenix.CalneNixCanvas;
import calnenix.scene.account.CoinRainScene;
import calnenix.scene.dialog.BlockingLoadingScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.iap.PurchaseFailedHelpDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PurchaseManager {
	private final UiFactory context;
	/**
	 * Package-visible so that the queued SubscriptionRefreshTask can reach the logged player
	 * through the manager.
	 */
	final CalneNixCanvas canvas;

	/**
	 * Guards registerStoreItems, so item texts are set only once until refresh or setInitialized
	 * clears the flag.
	 */
	private boolean initialized;

	public PurchaseManager(UiFactory context) {
		this.context = context;
		canvas = context.canvas;
	}

	/**
	 * Payload for ordinary purchases: the logged player's id, a dash and the sku. For example,
	 * player 42 and sku "coins" give "42-coins".
	 */
	public static String prefixWithPlayerId(String sku) {
		return app.ui3.UiFactory.getInstance2().canvas.loggedPlayer.getPlayerId() + "-" + sku;
	}

	/**
	 * Appends the "::sio" marker and the offer id to the prefixed sku, so offer 7 gives
	 * "42-coins::sio7". onPurchaseResult searches the payload for this marker and parses the
	 * digits after it back into the offer id.
	 */
	public static String sioSku(String sku, int offerId) {
		return prefixWithPlayerId(sku) + "::sio" + offerId;
	}

	/**
	 * Returns the first product whose sku appears anywhere inside the given sku, so a longer sku
	 * that embeds a product sku still matches. When one product sku contains another, list order
	 * decides which one wins. Returns null when nothing matches.
	 */
	private static ProductInfo findMatchingProduct(List<ProductInfo> products, String sku) {
		for (final ProductInfo productThis : products) {
			if (sku.contains(productThis.getSku())) {
				return productThis;
			}
		}
		return null;
	}

	/**
	 * Chooses the badge for a coin offer. While the player lacks flag 67108864, every code whose
	 * ordinal lies from UNICOINS_X10 to UNICOINS_X100 inclusive gets FIRST_BUY, so that range
	 * depends on SkuCode's declaration order. Otherwise UNICOINS_X100 gets BEST_VALUE,
	 * UNICOINS_X10 gets MOST_POPULAR and every other code gets null.
	 */
	public static OfferBadge offerTypeFor(String sku) {
		final DailyChallengeState loggedPlayer = UiFactory.getInstance2().canvas.loggedPlayer;
		final SkuCode skuCode = SkuCode.parse(sku);
		if ((!loggedPlayer.hasFlag(67108864L)) && skuCode.ordinal() >= SkuCode.UNICOINS_X10.ordinal() && skuCode.ordinal() <= SkuCode.UNICOINS_X100.ordinal()) {
			return OfferBadge.FIRST_BUY;
		}
		if (skuCode == SkuCode.UNICOINS_X100) {
			return OfferBadge.BEST_VALUE;
		}
		if (skuCode == SkuCode.UNICOINS_X10) {
			return OfferBadge.MOST_POPULAR;
		}
		return null;
	}

	/**
	 * @param command the game
	 * @return a name made of the game's name, id and the current date and time
	 */
	public static String buildReportName(final CommandType command) {
		// Uses a new SimpleDateFormat on each call with the default-zone Calendar time, so no
		// formatter state is shared between calls.
		return command.name + "-" + command.id + "-" + new SimpleDateFormat("yyyy-MM-dd_hh:mm:ss").format(Calendar.getInstance().getTime());
	}

	/**
	 * Sets title, description and sort order of a store item from text ids.
	 *
	 * @param itemType      type of item
	 * @param titleTextId   title string id
	 * @param descTextId    description string id
	 * @param sortOrder     order in relationship to other items in the container
	 * @param countryIndex  used to list the countries whose flags are sold in a flag pack
	 */
	private void registerItem(final ItemType itemType, final int titleTextId, final int descTextId, final int sortOrder, CountryIndex countryIndex) {
		final String title = context.getText(titleTextId);
		// The description goes through getPeriodText while the title uses getText. configureItem
		// then rewrites the flag-pack texts before storing both.
		final String desc = context.getPeriodText(descTextId);
		configureItem(itemType, title, desc, sortOrder, countryIndex);
	}

	/**
	 * Writes onto the shared ItemType constant, so a later call for the same item overwrites an
	 * earlier one. For the four flag packs, it first rebuilds the title and description from the
	 * countries whose flag belongs to that pack.
	 */
	private void configureItem(ItemType itemType, String titleStr, String descStr, final int sortOrder, CountryIndex countryIndex) {
		switch (itemType) {
			case FLAG_PACK_ZODIAC:
			case FLAG_PACK_VARIOUS:
			case FLAG_PACK_HERALDIC:
			case FLAG_PACK_US: {
				final List<Country> countries = countryIndex.countriesWithFlag(itemType);
				// The '#' in the title is replaced with the country count, so 12 countries turn "#
				// flags" into "12 flags".
				titleStr = StringUtils.replaceCharWithInt(titleStr, '#', countries.size());
				// add description
				final StringBuilder sb = new StringBuilder().append(" ┄"); // this character is used to mark the beginning of the list
				// The counter reaches zero after the 30th country. At that point " ..." is
				// appended and the loop ends, so at most 30 flag characters are listed.
				int count = 30;
				for (final Country countryThis : countries) {
					sb.append(Country.getCharForIso(countryThis.isoCode));
					count--;
					if (count <= 0) {
						sb.append(" ...");
						break;
					}
				}
				sb.append('┅');
				// use a text char to mark the end of the flag list
				descStr = descStr.trim() + " " + context.getPeriodText(1325) + sb.toString();
				break;
			}
			default:
				break;
		}
		itemType.setTitle(titleStr);
		itemType.setDescription(descStr);
		itemType.setSortIndex(sortOrder);
	}

	/**
	 * Builds the dialog around the item's title, which is only filled once registerStoreItems has
	 * run.
	 */
	private void showOfferDialog(TimedOffer offer, ItemType itemType) {
		final TextBuilder tp = new TextBuilder();
		final String title = context.getText(838);
		final String message = context.getPeriodText(1167) + "\n\n" + itemType.getTitle() + "\n\n" + context.getText(1169);
		SceneManager.showScene(new DialogScene(title, message));
	}

	/**
	 * Uses the same frame as the offer dialog, with text 1685 in place of an item title.
	 * onPurchaseResult shows it for subscription purchases.
	 */
	private void showUnavailableDialog() {
		final TextBuilder tp = new TextBuilder();
		final String title = context.getText(838);
		final String message = context.getPeriodText(1167) + "\n\n" + context.getText(1685) + "\n\n" + context.getText(1169);
		SceneManager.showScene(new DialogScene(title, message));
	}

	/**
	 * Puts the player's coin count, formatted by appendCountAlt, in place of '#' in text 1171. It
	 * runs from the coin rain scene's onUnload.
	 */
	private void showBalanceDialog() {
		final TextBuilder tp = new TextBuilder();
		final String title = context.getText(838);
		final String coinsStr = tp.reset().appendCountAlt(canvas.loggedPlayer.getCoins()).toString();
		final String message = context.getPeriodText(1167) + " " + context.getText(1170) + " " + context.getText(1171).replace("#", coinsStr) + " " + context.getText(1169);
		SceneManager.showScene(new DialogScene(title, message));
	}

	/**
	 * Requests products and owned purchases from the platform billing service and fills the given
	 * scenes when the answer arrives. Any scene argument may be null and is then skipped, and
	 * nothing happens when the platform has no billing service. When silentErrors is set, an error
	 * code falls through to the success branch.
	 */
	public static void loadInventory(final BlockingLoadingScene loadingScene, final ShopScene2 shopScene, final SubscriptionsScene subscriptionsScene, final Runnable gotInventoryTask, final boolean subscriptions) {
		final BillingService billing = AppInstance.getPlatform().getBillingService();
		if (billing != null) {
			billing.requestInventory(new BillingService.InventoryListener() {
				// Sends each owned purchase that matches a non-subscription product to the input
				// controller. Subscription purchases are skipped here; restoreSubscriptions is the
				// method in this class that handles them.
				private void applyPurchases(List<ProductInfo> res1, List<PurchaseInfo> purchases3) {
					for (final PurchaseInfo purchaseThis1 : purchases3) {
						final ProductInfo product = PurchaseManager.findMatchingProduct(res1, purchaseThis1.getSku());
						if (product != null && !product.getProductType().equals(ProductType.SUBS_SKU)) {
							UiFactory.getCanvas().resources.inputController.processPurchase(purchaseThis1, product);
						}
					}
				}

				@Override
				public void onInventory(final int error, final String details, final List<ProductInfo> products, final List<PurchaseInfo> purchases1, final List<PurchaseInfo> subscriptions1) {
					// Removing the loading scene first closes it on both the error path and the
					// success path.
					if (loadingScene != null) {
						loadingScene.remove();
					}
					if (error != 0 && !UiFactory.getCanvas().settings.silentErrors) {
						String msg = UiFactory.getInstance2().getPeriodText(1164);
						// Provider details are cut by StringUtils.truncate with a limit of 128
						// before they are shown.
						msg += details != null ? "\n\nInternal details: " + StringUtils.truncate(details, 128) : "";
						if (shopScene != null) {
							// A null item list together with a message makes the shop show its
							// message view, with gotInventoryTask as the retry action.
							shopScene.setItemsWithMessage(null, msg, gotInventoryTask);
						}
					} else {
						final List<PremiumOffer> items = new ArrayList<>();
						// inject subscription offer first, add the IAP items from result
						if (subscriptions) {
							// The subscription offer is inserted at index 0 only when the
							// inventory lacks its sku and at least one subscription product id is
							// configured, so it appears at most once.
							final GooglePlayBilling subsOffer = GooglePlayBilling.getInstance();
							boolean found = false;
							for (final ProductInfo p2 : products) {
								if (p2.getSku().equals(subsOffer.getSku())) {
									found = true;
									break;
								}
							}
							if (!found && !GooglePlayBilling.getProductIds(ProductType.SUBS_SKU).isEmpty()) {
								items.add(0, subsOffer);
							}
						}
						for (final ProductInfo productThis : products) {
							// Only IAP_SKU products are listed; subscription products in the
							// inventory are left out here.
							if (productThis.getProductType() == ProductType.IAP_SKU) {
								items.add(productThis);
							}
						}
						if (shopScene != null) {
							shopScene.setItemsWithMessage(items, null, null);
						}
						if (subscriptionsScene != null) {
							subscriptionsScene.updateSubscribed(subscriptions1);
						}
						// process still pending purchases
						applyPurchases(products, purchases1);
					}
				}
			});
		}
	}

	/**
	 * The payload is stored under "IAP_PAYLOAD_" plus the sku and saved before the billing request
	 * starts.
	 */
	private void startPurchase(final ProductInfo product, final BlockingLoadingScene loadingScene, final String payload) {
		canvas.loggedPlayer.loadStats().put("IAP_PAYLOAD_" + product.getSku(), payload);
		canvas.loggedPlayer.save();
		AppInstance.getPlatform().getBillingService().requestPurchase(payload, product, new BillingService.PurchaseListener() {
			@Override
			public void onPurchase(final int error, final String details, final PurchaseInfo purchase) {
				// The listener removes the loading scene for every error code. Code 0 settles the
				// purchase with the same payload. Any code other than 0 and 1 opens the help
				// dialog with the code and the truncated details.
				loadingScene.remove();
				if (error == 0) {
					PurchaseManager.this.processPurchaseWithPayload(purchase, product, payload);
				} else if (error == 1) {
					// error code 1 shows no message
				} else {
					final String title = PurchaseManager.this.context.getText(1188);
					String message = PurchaseManager.this.context.getText(1189);
					message += "\nError code: " + error;
					message += details != null ? "\n\nInternal details: " + StringUtils.truncate(details, 128) : "";
					SceneManager.showScene(new PurchaseFailedHelpDialog(title, message));
				}
			}
		});
	}

	/**
	 * Returns true if the sku is an IAP SKU entry.
	 */
	public static boolean isIapSku(final String sku) {
		SkuCode parsed = SkuCode.parse(sku);
		return parsed.type == ProductType.IAP_SKU;
	}

	/**
	 * @return true if the game can be undone
	 */
	public static boolean canUndo(final CommandType session) {
		// Needs an unfinished session, no undo used yet, and at least amount times multiplier
		// moves. For example, amount 1 and multiplier 3 would require 3 moves.
		return !session.isFinished() && session.undoCount == 0 && session.getMoves() >= ItemType.UNDO_TURN_TOKEN.amount * ItemType.UNDO_TURN_TOKEN.multiplier;
	}

	/**
	 * Used for purchases found in the inventory. An empty expected payload passes the startsWith
	 * check only when the purchase payload is also empty, so a stored payload is kept.
	 */
	public void processPurchase(PurchaseInfo purchase, ProductInfo product) {
		processPurchaseWithPayload(purchase, product, "");
	}

	/**
	 * Does nothing when billing is unavailable. If the expected payload starts with the purchase's
	 * payload, for example expected "42-coins::sio3" and stored "42-coins", the longer one
	 * replaces it so that the "::sio" marker reaches onPurchaseResult.
	 */
	public void processPurchaseWithPayload(PurchaseInfo purchase, ProductInfo product, String checkPayload) {
		if (AppInstance.getPlatform().isBillingAvailable()) {
			if (checkPayload.startsWith(purchase.getPayload())) {
				purchase.setPayload(checkPayload);
			}
			final ConsumePurchaseRequest request = new ConsumePurchaseRequest(purchase, product);
			request.addListener(new PurchaseCallback(this, purchase, product));
			request.execute();
		}
	}

	/**
	 * Called from SubscriptionRefreshTask. A false result only shows message 1191. A subscription
	 * purchase shows the unavailable dialog and resets the requested subscription. A null purchase
	 * or a payload without "::sio" shows the coin rain and then the balance, and records revenue.
	 * A "::sio" payload shows the special-offer dialog.
	 */
	public void onPurchaseResult(boolean result, PurchaseInfo purchase, ProductInfo product) {
		if (result) {
			// record to analytics
			String productCode = null;
			float price = 0.0F;
			// A null purchase falls back to the product sku, so the product must be non-null in
			// that case.
			if (purchase != null) {
				productCode = purchase.getSku();
			} else {
				productCode = product.getSku();
			}
			if (purchase != null && purchase.getType().equals(ProductType.SUBS_SKU)) {
				showUnavailableDialog();
				SubscriptionsScene.resetRequested();
			} else if (purchase == null || !purchase.getPayload().contains("::sio")) {
				final CoinRainScene startScene = new CoinRainScene(CoinRainScene.RainReward.forReward(product));
				startScene.onUnload = new Runnable() {
					@Override
					public void run() {
						PurchaseManager.this.showBalanceDialog();
					}
				};
				SceneManager.showScene(startScene);
				final int coins = CoinRainScene.RainReward.forReward(product).bonusCoins;
				// Maps the reward's bonus coins to a list price; 1200 coins gives 9.99, and any
				// unlisted amount, including 0, counts as 1.99.
				if (coins == 550) {
					price = 4.99F;
				} else if (coins == 1200) {
					price = 9.99F;
				} else if (coins == 2500) {
					price = 19.99F;
				} else if (coins == 6500) {
					price = 49.99F;
				} else if (coins == 14000) {
					price = 99.99F;
				} else {
					price = 1.99F;
				}
				// Records 70 percent of the list price, so 9.99 becomes about 6.99.
				final float nettingDown = price * 0.7F;
				// Two writes happen in order. The stored total plus 1e-06 is written with flags
				// false, true. Then the net amount is added to the value read back after that
				// first write, and written with flags true, true.
				canvas.loggedPlayer.recordFloatThreshold("curr_ltv_by_iaps", canvas.loggedPlayer.getFloat("curr_ltv_by_iaps", 0F) + 1e-06F, false, true);
				canvas.loggedPlayer.recordFloatThreshold("curr_ltv_by_iaps", nettingDown + canvas.loggedPlayer.getFloat("curr_ltv_by_iaps", 0F), true, true);
				// The coins are logged as a negative count under "unicoins" plus the amount, so
				// 1200 coins gives "unicoins1200" with -1200.
				canvas.spookyAnalyticsJSONObject.addIapStat("unicoins" + coins, -coins, 1);
			} else { // trigger special offer dialog
				// parse payload
				final Matcher matcher = Pattern.compile("::sio(\\d+)").matcher(purchase.getPayload());
				if (matcher.find()) {
					final int offerId = Integer.parseInt(matcher.group(1));
					if (canvas.loggedPlayer.iconCache.containsKey(offerId)) {
						final TimedOffer offer = canvas.loggedPlayer.iconCache.get(offerId);
						showOfferDialog(offer, ItemType.find(offer.getLevel(), false));
						productCode = offer.getLabel() + "::sio";
					}
				}
			}
			// Only the coin branch sets a price, so subscription and special-offer results send no
			// tracking event.
			if (price > 0) {
				AppInstance.getPlatform().trackEvent("af_purchase", productCode, price);
			}
		} else {
			DialogScene.showMessage(1191);
		}
	}

	/**
	 * Returns at once while initialized is set. Otherwise it loads the country index for the flag
	 * packs, assigns text ids and sort orders, composes texts directly for a few items, and then
	 * sets availability, the rainbow shader and the gift sizes.
	 */
	public void registerStoreItems() {
		if (initialized) {
			return;
		}
		initialized = true;
		final CountryIndex countryIndex = CountryIndex.load();
		// prepare resources used by store
		registerItem(ItemType.EXTRA_GAME, 1136, 1137, 8, countryIndex);
		registerItem(ItemType.EXTRA_ARCHIVE, 1138, 1139, 9, countryIndex);
		registerItem(ItemType.UNDO_TURN_TOKEN, 1140, 1141, 12, countryIndex);
		// The 100-token and short undo items reuse the undo token texts; the 100-token title also
		// gets " x100" appended.
		configureItem(ItemType.UNDO_TURN_100_TOKENS, context.getText(1140) + " x100", context.getPeriodText(1141), 37, countryIndex);
		configureItem(ItemType.UNDO_TURN_TOKEN_SHORT, context.getText(1140), context.getPeriodText(1141), 12, countryIndex);
		registerItem(ItemType.MERCH_EXTERNAL_STORE, 1696, 1696, 32, countryIndex);
		registerItem(ItemType.UNDO_TURN_INFINITE, 1142, 1143, 13, countryIndex);
		registerItem(ItemType.UPLOAD_MAP_TOKEN, 1144, 1145, 14, countryIndex);
		registerItem(ItemType.GIFT_TO_PLAYER, 1146, 1147, 15, countryIndex);
		registerItem(ItemType.SUPPORT_OUR_DEVELOPERS, 1148, 1149, 16, countryIndex);
		registerItem(ItemType.SEND_MESSAGE_TO_PUBLIC_CHAT, 1150, 1151, 17, countryIndex);
		registerItem(ItemType.CHOOSE_PLAYER_PALETTE, 1328, 1329, 10, countryIndex);
		registerItem(ItemType.CALNENIX_NOTEPAD, 1724, 1725, 34, countryIndex);
		registerItem(ItemType.CHOOSE_OPPONENT_PALETTE, 1326, 1327, 11, countryIndex);
		registerItem(ItemType.ACCESS_CHAMPIONSHIP, 1154, 1155, 18, countryIndex);
		registerItem(ItemType.JOIN_TOURNAMENT_CONSUMABLE, 1156, 1157, 1, countryIndex);
		registerItem(ItemType.CHANGE_USERNAME_CONSUMABLE, 1158, 1159, 1, countryIndex);
		registerItem(ItemType.FLAG_ANIMATION, 1315, 1316, 19, countryIndex);
		registerItem(ItemType.FLAG_PACK_ZODIAC, 1317, 1318, 20, countryIndex);
		registerItem(ItemType.FLAG_PACK_VARIOUS, 1319, 1320, 21, countryIndex);
		registerItem(ItemType.FLAG_PACK_HERALDIC, 1321, 1322, 22, countryIndex);
		registerItem(ItemType.FLAG_PACK_US, 1323, 1324, 23, countryIndex);
		registerItem(ItemType.UNIT_3_PACK_BLASTERS, 1384, 1385, 24, countryIndex);
		registerItem(ItemType.UNIT_RACE1_BLASTER, 1372, 1373, 1, countryIndex);
		registerItem(ItemType.UNIT_RACE2_BLASTER, 1374, 1375, 1, countryIndex);
		registerItem(ItemType.UNIT_RACE3_BLASTER, 1376, 1377, 1, countryIndex);
		registerItem(ItemType.UNIT_3_PACK_AMPHIBIANS, 1420, 1421, 24, countryIndex);
		registerItem(ItemType.UNIT_RACE1_AMPHIBIAN, 1411, 1414, 1, countryIndex);
		registerItem(ItemType.UNIT_RACE2_AMPHIBIAN, 1412, 1416, 1, countryIndex);
		registerItem(ItemType.UNIT_RACE3_AMPHIBIAN, 1413, 1418, 1, countryIndex);
		registerItem(ItemType.BUILD_UNIT_TOKEN, 1522, 1523, 7, countryIndex);
		registerItem(ItemType.UNIT_3_PACK_UNDERWATERS, 1541, 1542, 24, countryIndex);
		registerItem(ItemType.UNIT_RACE1_UNDERWATER, 1543, 1544, 1, countryIndex);
		registerItem(ItemType.UNIT_RACE2_UNDERWATER, 1545, 1546, 1, countryIndex);
		registerItem(ItemType.UNIT_RACE3_UNDERWATER, 1547, 1548, 1, countryIndex);
		// Makes the free trial available when the player has a premium account object; this method
		// does not switch it off otherwise.
		if (canvas.loggedPlayer.premiumAccount != null) {
			ItemType.PREMIUM_ACCOUNT_FREE_TRIAL_3_DAYS.setAvailable(true);
		}
		registerItem(ItemType.PREMIUM_ACCOUNT_FREE_TRIAL_3_DAYS, 1695, 1682, 30, countryIndex);
		registerItem(ItemType.PREMIUM_ACCOUNT_FOR_2_DAYS, 1688, 1682, 30, countryIndex);
		registerItem(ItemType.PREMIUM_ACCOUNT_FOR_7_DAYS, 1689, 1682, 30, countryIndex);
		registerItem(ItemType.PREMIUM_ACCOUNT_FOR_30_DAYS, 1690, 1682, 31, countryIndex);
		registerItem(ItemType.PREMIUM_ACCOUNT_FOR_90_DAYS, 1691, 1682, 29, countryIndex);
		registerItem(ItemType.PREMIUM_ACCOUNT_FOR_365_DAYS, 1692, 1682, 29, countryIndex);
		// Both strings come from getText, so unlike registerItem the description skips
		// getPeriodText.
		configureItem(ItemType.UNIGEMS_TO_100COINS_EXCHANGE, context.getText(1708), context.getText(1709), 33, countryIndex);
		registerItem(ItemType.MSG_EFFECT_RAINBOW, 1945, 1946, 17, countryIndex);
		registerItem(ItemType.GIFT_GRENADE, 1953, 1957, 38, countryIndex);
		registerItem(ItemType.GIFT_BOMB, 1955, 1957, 39, countryIndex);
		ItemType.MSG_EFFECT_RAINBOW.shader = canvas.getCachedShader(ShaderType.MSG_RAINBOW);
		ItemType.MSG_EFFECT_DEFAULT.setAvailable(true);
		// The external store item is offered unless the store is restricted; unrestricted config
		// or the platform check overrides the restriction.
		ItemType.MERCH_EXTERNAL_STORE.setAvailable(!GameConfig.restrictedStore || GameConfig.unrestricted || GameApplication.isSteam());
		ItemType.SEND_MESSAGE_TO_PUBLIC_CHAT.setAvailable(GameConfig.unrestricted);
		ItemType.GIFT_GRENADE.width = 30;
		ItemType.GIFT_GRENADE.height = 20;
		ItemType.GIFT_BOMB.width = 90;
		ItemType.GIFT_BOMB.height = 50;
		ItemType.GIFT_SHOT.setAvailable(true);
	}

	public void openSubscriptionManagement(final String sku) {
		AppInstance.getPlatform().getBillingService().manageSubscription(sku);
	}

	/**
	 * Handles subscriptions as applyPurchases handles other products: each purchase whose matching
	 * product is SUBS_SKU goes through processPurchase with an empty expected payload.
	 */
	public void restoreSubscriptions(List<ProductInfo> res1, List<PurchaseInfo> purchases5) {
		for (final PurchaseInfo purchase : purchases5) {
			final ProductInfo matching = findMatchingProduct(res1, purchase.getSku());
			if (matching != null && matching.getProductType().equals(ProductType.SUBS_SKU)) {
				processPurchase(purchase, matching);
			}
		}
	}

	/**
	 * Ordinary purchases use the player-prefixed sku as payload. purchaseWithLoading accepts any
	 * payload, such as one built by sioSku.
	 */
	public void purchaseItem(final ProductInfo product) {
		purchaseWithLoading(product, prefixWithPlayerId(product.getSku()));
	}

	/**
	 * The loading scene is built with 3000 and starts the billing request from its start task once
	 * shown. startPurchase removes it when billing answers.
	 */
	public void purchaseWithLoading(final ProductInfo product, final String payload) {
		final BlockingLoadingScene loadingScene = new BlockingLoadingScene(3000);
		loadingScene.setStartTask(new Runnable() {
			@Override
			public void run() {
				PurchaseManager.this.startPurchase(product, loadingScene, payload);
			}
		});
		SceneManager.showScene(loadingScene);
	}

	/**
	 * Registers the store items again, in the current language, unless initialized is true.
	 */
	public void refresh(boolean initialized) {
		setInitialized(initialized);
		registerStoreItems();
	}

	public void setInitialized(boolean init) {
		initialized = init;
	}

	/**
	 * Holds what the consume result needs, so the result can be applied later during the scene
	 * manager's pre-update tasks.
	 */
	static class PurchaseCallback implements CommandListener {
		final PurchaseManager manager;
		final PurchaseInfo purchase;
		final ProductInfo product;

		PurchaseCallback(PurchaseManager manager, PurchaseInfo purchase1, ProductInfo product1) {
			this.manager = manager;
			this.purchase = purchase1;
			this.product = product1;
		}

		@Override
		public void onResult(boolean result) {
			// hand the result over to the scene manager's pre-update tasks
			SceneManager.addPreUpdateTask(new SubscriptionRefreshTask(this, result));
		}

		/**
		 * Applies the purchase result and remembers the sku of a requested subscription.
		 */
		static class SubscriptionRefreshTask implements Runnable {
			final PurchaseCallback callback;
			final boolean result;

			SubscriptionRefreshTask(PurchaseCallback callback, boolean result) {
				this.callback = callback;
				this.result = result;
			}

			@Override
			public void run() {
				// The result is applied first. For a subscription product the sku is then saved
				// whether the result was true or false.
				callback.manager.onPurchaseResult(result, callback.purchase, callback.product);
				if (callback.product.isSubscription()) {
					callback.manager.canvas.loggedPlayer.loadStats().put("LastRequestedSubscriptionSku", callback.product.getSku());
					callback.manager.canvas.loggedPlayer.save();
				}
			}
		}
	}
}
