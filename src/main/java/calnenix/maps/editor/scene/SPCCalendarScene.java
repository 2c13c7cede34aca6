/*
 * Fullscreen calendar of 15 days, running from three days before today to eleven days after. Each
 * day shows the map featured for it in mapsByName, whose keys are "yyyy-MM-dd" strings. Each row
 * offers a browse button to pick a map tagged "#SPC" for that day, plus a one-tap button when a
 * map was passed in. Scheduling closes this scene and sends a DatedItemsRequest with the map's
 * server id and the day's timestamp through startSchedule. On success, startSchedule opens a fresh
 * calendar built from the returned items.
 */
package calnenix.maps.editor.scene;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import app.battle.Placement;
import app.chat2.SelectionListener;
import app.input.ClickListener;
import app.command.CommandListener;
import app.layout.HorizontalStack;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.level2.BattleSettings;
import app.level2.MapInfo;
import app.maps.MapFavorite;
import app.maps.MapFilter;
import app.pointer.PointerInputEvent;
import app.request2.DatedItemsRequest;
import app.request2.LoadGameRequest;
import app.seats.TextBuilder;
import app.util2.DateUtil;
import app.widget.Button;
import app.widget.IconTextButton;
import app.widget.WrappedTextLabel;
import game.scene.SceneManager;
import ui.widget.Alignment;
import ui.widget.Widget;
import calnenix.scene.BackgroundFullscreenScene;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.dialog.DialogScene;

public class SPCCalendarScene extends BackgroundFullscreenScene {


    private Widget calendarPanel;
    /**
     * Map offered for one-tap scheduling on every schedulable day. It is set to null once it has
     * been sent.
     */
    private BattleSettings scheduledMap;
    /**
     * A single browser instance shared by every row's browse button and details label.
     */
    final MapBrowserScene mapBrowser = new MapBrowserScene();
    private HashMap<String, MapFavorite> mapsByName;
    private MapFilter filter;

    public SPCCalendarScene(HashMap<String, MapFavorite> mapsByName) {
        this(mapsByName, null);
    }

    public SPCCalendarScene(HashMap<String, MapFavorite> mapsByName, BattleSettings scheduledMap) {

        this.mapsByName = mapsByName;
        filter = new MapFilter();
        filter.mapType = BattleSettings.MapType.SCENARIO;
        filter.orderComparatorIndex = 1;
        this.scheduledMap = scheduledMap;
    }

    // day is counted relative to today
    private Widget buildDayRow(int day, Calendar calendar) {
        // The key format matches the keys of mapsByName, so the string both labels the row and
        // looks up its featured map.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = f.format(calendar.getTime());

        final Widget panel = new Widget(new HorizontalStack(app.spacing));
        panel.setPolicies(SizeRule.FROM_PARENT, SizeRule.FROM_CHILDREN);
        panel.padding.set(0.0F, app.spacing, app.lineHeight, app.spacing);

        final Widget datePanel = new Widget(new VerticalStack(app.itemSpacing));
        datePanel.setPolicies(SizeRule.FROM_ITSELF, SizeRule.FROM_CHILDREN);

        datePanel.setSize(app.spacing * 16.0F, app.lineHeight * 2.0F);

        // Today (day 0) shows only the date in a highlight colour. Every other day adds the
        // English weekday name on a second line.
        String dayName = day == 0 ? TextBuilder.wrapColored(dateString, 0x64, 0x80F080) : dateString + "\n" + calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US);
        WrappedTextLabel dateText = app.createLabel(dayName);
        final WrappedTextLabel detailsLabel = app.createLabel("");

        datePanel.addChild(dateText);

        panel.addChild(datePanel);
        final IconTextButton b = app.createMenuItem(this, 43);
        b.setDebugTag(app.getText(177));
        // Read now because populateDays moves the same Calendar forward after each row. A later
        // read would give the next day's time.
        final long timestamp = calendar.getTimeInMillis();


        final SPCCalendarScene self = this;
        panel.addChild(b);
        // Moderators may schedule today or later, and players with this flag may schedule from two
        // days ago onward. For example, day -2 for a flagged player gives -2+2=0, which is
        // allowed, while day -3 is refused for both.
        boolean canSchedule = (day >= 0 && app.canvas.loggedPlayer.isModerator()) || ((day + 2 >= 0) && app.canvas.loggedPlayer.hasFlag(8796093022208L));
        final MapInfo info = new MapInfo();
        info.userMap = true;
        info.type = BattleSettings.MapType.SCENARIO;
        info.difficulty = 0;
        info.setVisibility(BattleSettings.CardKind.ALL);
        final BattleSettings settings = new BattleSettings(info);
        if (scheduledMap != null && canSchedule) {
            final IconTextButton scheduleButton = app.createMenuItem(this, 68);
            app.setHighlighted(scheduleButton, true);
            scheduleButton.alphaProperty.animate(192, 255, 1000);
            scheduleButton.setActionListener(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget widget) {
                    // A tap does nothing unless the map's description contains "#SPC" and its type
                    // is SCENARIO.
                    if (scheduledMap.description.contains("#SPC") &&
                            scheduledMap.getMapType() == BattleSettings.MapType.SCENARIO) {
                        ConfirmationDialogScene d = new ConfirmationDialogScene("Confirm",
                                "You are about to schedule map '" + scheduledMap.getMapName() + "' for " + dateString);
                        d.okButton.setActionListener(new ClickListener() {
                            @Override
                            public void onClick(PointerInputEvent event, Widget widget) {
                                d.close();
                                // This calendar closes before the request is sent. startSchedule
                                // opens a new one only if the request succeeds.
                                self.close();

                                startSchedule(new DatedItemsRequest(scheduledMap.mapInfo.serverId, timestamp));
                                scheduledMap = null;
                            }
                        });
                        SceneManager.show(d);
                    }
                }
            });
            panel.addChild(scheduleButton);
        }
        // Days that cannot be scheduled keep the browse button visible but disabled.
        if (!canSchedule) {
            b.enabledProperty.set(false);
        }
        if (mapsByName.containsKey(dateString)) {

            // info is shared with settings, so the browser opened from this row starts on the
            // featured map's server id. The browse handler also compares picks against this id.
            info.serverId = mapsByName.get(dateString).getMapId();

            detailsLabel.setText(mapsByName.get(dateString).getName() + "\nby " + mapsByName.get(dateString).getAuthor());

            detailsLabel.setActionListener(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget widget) {
                    // Loads the full featured map and shows it selected in the shared browser. On
                    // failure nothing is shown.
                    LoadGameRequest loadRequest = new LoadGameRequest(info);
                    loadRequest.setSkipCheck(false);
                    loadRequest.addListener(new CommandListener() {
                        @Override
                        public void onResult(boolean success) {

                            if (success) {
                                BattleSettings selected = loadRequest.getGame();

                                mapBrowser.selectMap(selected);
                                mapBrowser.addMapEntry(selected);
                                mapBrowser.closeEnabled = true;
                                SceneManager.show(mapBrowser);
                            }

                        }
                    });
                    loadRequest.execute();

                }
            });

            panel.addChild(detailsLabel);

            // Placement only carries the description and author so TextBuilder can format them.
            Placement e = new Placement();
            e.description = mapsByName.get(dateString).getDescription();
            e.author = mapsByName.get(dateString).getAuthor();

            String message = new TextBuilder()
                    .appendName(e, false, false, true)
                    .appendDetails(e)
                    .appendFooter(e)
                    .toString();
            WrappedTextLabel infoLabel = app.createLabel(message);
            datePanel.addChild(infoLabel);
        }

        b.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {

                openMapBrowser(mapBrowser, settings, new SelectionListener() {
                    @Override
                    public void onSelect(BattleSettings map) {
                        if (map.description.contains("#SPC")) {
                            // Picking the map already featured that day does nothing. Any other
                            // tagged map asks for confirmation before it is scheduled.
                            if (map.mapInfo.serverId != info.serverId) {
                                ConfirmationDialogScene d = new ConfirmationDialogScene("Confirm",
                                        "You are about to schedule map '" + map.getMapName() + "' for " + dateString);
                                d.okButton.setActionListener(new ClickListener() {
                                    @Override
                                    public void onClick(PointerInputEvent event, Widget widget) {
                                        d.close();
                                        self.close();
                                        startSchedule(new DatedItemsRequest(map.mapInfo.serverId, timestamp));
                                    }
                                });
                                SceneManager.show(d);
                            }

                        } else {
                            SceneManager.show(new DialogScene("Error", "Mission map MUST have #SPC tag!"));
                        }
                    }
                });
            }
        });
        return panel;
    }

    private void buildCalendarView() {
        viewport.setPopupText("Challenge Calendar");

        viewport.addChild(backdrop);

        calendarPanel = new Widget(new VerticalStack(app.itemSpacing));
        calendarPanel.setPolicies(SizeRule.FROM_PARENT, SizeRule.FROM_CHILDREN);
        backdrop.addChild(calendarPanel);

        addLayer(0, viewport);

        Button backButton = createBackButton();
        backButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                close();
            }
        });
        addLayer(2, backButton);

        populateDays();
    }

    /**
     * On success, opens a new calendar from the request's itemsByDate. On failure no scene is
     * shown.
     */
    public static void startSchedule(final DatedItemsRequest request) {
        request.addListener(new CommandListener() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    SceneManager.show(new SPCCalendarScene(request.itemsByDate));
                }
            }
        });
        request.execute();
    }

    /**
     * Works like startSchedule but passes settings along, so every schedulable row of the new
     * calendar offers the one-tap schedule button for that map.
     */
    public static void startScheduleWith(final DatedItemsRequest request, final BattleSettings settings) {
        request.addListener(new CommandListener() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    SceneManager.show(new SPCCalendarScene(request.itemsByDate, settings));
                }
            }
        });
        request.execute();
    }

    /**
     * The given entry is added to the browser and preselected. When a selection is made the
     * browser closes first, and the listener runs only if a map is selected and a listener was
     * given.
     */
    private void openMapBrowser(final MapBrowserScene browser, BattleSettings m, final SelectionListener listener) {
        browser.addMapEntry(m);
        browser.selectMap(m);
        browser.setSelectionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                browser.close();
                if (browser.getSelectedMap() != null && listener != null) {
                    listener.onSelect(browser.getSelectedMap());
                }
            }
        });
        SceneManager.show(browser);
    }

    private void populateDays() {

        // Old rows are removed so a rebuild does not stack new rows below them.
        calendarPanel.removeAllChildren();
        Calendar calendar = DateUtil.getCalendar();

        // rows start three days before today
        calendar.setTime(new Date());
        calendar.add(Calendar.DAY_OF_MONTH, -3);

        // Day offsets run from k-3, that is -3 to 11. The header row is added once, before the
        // first day.
        for (int k = 0; k < 15; k++) {
            if (k == 0) {
                Widget row = new Widget(new HorizontalStack(app.spacing).align(Alignment.CENTER, Alignment.CENTER));
                row.setPolicies(SizeRule.FROM_PARENT, SizeRule.FROM_CHILDREN);
                row.padding.set(0.0F, app.spacing, app.lineHeight, app.spacing);

                row.addChild(app.createHeaderLabel("FeatureDate\nFeaturedBy"));
                row.addChild(app.createLabel("Map name"));
                calendarPanel.addChild(row);
                calendarPanel.addChild(app.createDivider());
            }
            Widget row = buildDayRow(k - 3, calendar);
            calendarPanel.addChild(row);
            calendarPanel.addChild(app.createDivider());
            // Moves the shared Calendar to the next day for the next row.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

    }

    @Override
    public void onShow() {
        super.onShow();
        // Builds the calendar view each time the scene is shown.
        buildCalendarView();
    }
}
