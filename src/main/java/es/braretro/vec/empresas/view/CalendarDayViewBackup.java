/*
 * Draws a one-day calendar: an hour grid with time labels on the left, the day's events as rounded
 * boxes, and a date header across the top. onMeasure sizes an offscreen bitmap three times the
 * view height, and repaint() renders the background, hour rows and event boxes into it once.
 * onDraw then copies that bitmap at the current vertical offset, adds the pressed time-slot or
 * event overlay, and paints the header last. The touch methods convert screen coordinates into
 * bitmap coordinates through the same offset. onVerticalMove changes that offset, and each
 * press-down or press-up call sets or clears the overlay state.
 */
package es.braretro.vec.empresas.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import es.braretro.vec.empresas.R;
import es.braretro.vec.empresas.facade.ConferenceFacade;
import es.braretro.vec.empresas.model.CalendarEvent;
import es.braretro.vec.empresas.util.DebugLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * A widget with the day view of a calendar.
 */
public class CalendarDayViewBackup extends View {

    /**
     * Height of one hour row in bitmap pixels, set in onMeasure. It is static, like the other
     * non-final static sizes here, so every instance shares it and each onMeasure overwrites it.
     */
    private static float TIME_ROW_HEIGHT;

    private static float TIME_CELL_WIDTH;

    private static final int TIMES_BG_COLOR = 0xfff4f4f4;

    private static final int TIMES_FG_COLOR = 0xff525252;

    private static final int GRID_COLOR_LIGHT = 0xffdddddd;

    private static final int GRID_COLOR_DARK = 0xffdbdbdb;

    private static final int DASHED_GRID_COLOR_LIGHT = 0x99dddddd;

    private static final int DASHED_GRID_COLOR_DARK = 0x99dbdbdb;

    private static final int SELECTION_TIMESLOT_COLOR_LIGHT = 0xffebebeb;

    private static final int SELECTION_TIMESLOT_COLOR_DARK = 0xffdbdbdb;

    private static final int BACKGROUND_COLOR = 0xfff4f4f4;

    private static final int EVENT_BG_COLOR_LIGHT = 0xff00b0ca;

    private static final int EVENT_BG_COLOR_DARK = 0xff00a0ba;

    private static final int EVENT_FG_COLOR1 = 0xffffffff;

    private static final int SELECTED_EVENT_BG_COLOR_LIGHT = 0xff00b0ca;

    private static final int SELECTED_EVENT_BG_COLOR_DARK = 0xff00809a;

    private static final int DATE_TITLE_BG_COLOR = 0xfff6f6f6;

    private static final int DATE_TITLE_BG_LIGHT_COLOR = 0x44ffffff;

    private static final int DATE_TITLE_FG_COLOR = 0xffe60000;

    private static float DATE_TITLE_HEIGHT;

    private static float EVENT_TITLE_HEIGHT;

    /**
     * Corner radius, in both directions, of the rounded event boxes.
     */
    private static final float EVENT_BOX_RATIO = 8;

    private int availableViewWidth;

    /**
     * After onMeasure this holds the bitmap height, which is TIMES_HEIGHT_SCALE times the measured
     * view height, not the view height itself.
     */
    private int availableViewHeight;

    /**
     * Hour the first scroll position starts from; onMeasure puts the 08:30 line one header height
     * below the header.
     */
    private float STARTTIME = 8.5F;

    private Paint backgroundPainter;

    private Paint dateTitleBgPainter;

    private Paint timesBgPainter;

    private Paint timesFgPainter;

    private Paint gridLightPainter;

    private Paint gridDarkPainter;

    private Paint halfGridLightPainter;

    private Paint halfGridDarkPainter;

    private Paint dateTitleFgPainter;

    private Paint dateTitleLightBgPainter;

    private Paint eventFgPainter;

    /**
     * Offscreen canvas backed by screenBitmap; it is null until the first onMeasure, which is why
     * setCalendar repaints only when it exists.
     */
    private Canvas screenCanvas;

    private Bitmap screenBitmap;

    /**
     * Offset in pixels at which the bitmap is drawn below the header; after onVerticalMove clamps
     * it, it is zero or negative, so its absolute value is how far the grid has scrolled.
     */
    private float verticalTranslation;

    private boolean isTimeSlotSelected;

    /**
     * Touch Y measured from the header's bottom edge, stored by onPressDownFreeTimeSlot for the
     * slot highlight.
     */
    private float onTouchedY = -1;

    private Calendar calendar = Calendar.getInstance();

    private List<CalendarEvent> events = new ArrayList<CalendarEvent>();

    /**
     * Maps each drawn event box, in bitmap coordinates, to its event; it is rebuilt by every
     * prepareDayEvents call and used for hit testing.
     */
    private HashMap<RectF, CalendarEvent> displayedEvents = new HashMap<RectF, CalendarEvent>();

    /**
     * Key into displayedEvents for the pressed event, set by onTouchCalendarEvent and cleared by
     * onPressUpCalendarEvent.
     */
    private RectF selectedEventArea;

    /**
     * Day bounds in epoch milliseconds from setCalendar; events that start before minTimeInDay or
     * end after maxTimeInDay are stretched past the top or bottom of the grid.
     */
    private long maxTimeInDay;

    private long minTimeInDay;

    private int defaultAvailableViewHeight;

    private int TIMES_HEIGHT_SCALE = 3;

    /**
     * Only builds the painters; sizes, text sizes and the bitmap wait for onMeasure because they
     * depend on the measured height.
     */
    public CalendarDayViewBackup(Context context, AttributeSet xmlAttributes) {
        super(context, xmlAttributes);
        backgroundPainter = new Paint();
        backgroundPainter.setColor(BACKGROUND_COLOR);
        backgroundPainter.setAntiAlias(false);
        backgroundPainter.setStyle(Paint.Style.FILL);
        dateTitleBgPainter = new Paint();
        dateTitleBgPainter.setColor(DATE_TITLE_BG_COLOR);
        dateTitleBgPainter.setAntiAlias(true);
        dateTitleBgPainter.setStyle(Paint.Style.FILL);
        dateTitleFgPainter = new Paint(Paint.FAKE_BOLD_TEXT_FLAG);
        dateTitleFgPainter.setColor(DATE_TITLE_FG_COLOR);
        dateTitleFgPainter.setAntiAlias(true);
        dateTitleFgPainter.setStyle(Paint.Style.FILL);
        dateTitleLightBgPainter = new Paint();
        dateTitleLightBgPainter.setStyle(Paint.Style.FILL);
        dateTitleLightBgPainter.setColor(DATE_TITLE_BG_LIGHT_COLOR);
        dateTitleLightBgPainter.setAntiAlias(true);
        timesBgPainter = new Paint();
        timesBgPainter.setColor(TIMES_BG_COLOR);
        timesBgPainter.setAntiAlias(true);
        timesBgPainter.setStyle(Paint.Style.FILL);
        timesFgPainter = new Paint();
        timesFgPainter.setColor(TIMES_FG_COLOR);
        timesFgPainter.setAntiAlias(true);
        timesFgPainter.setStyle(Paint.Style.FILL);
        gridLightPainter = new Paint();
        gridLightPainter.setColor(GRID_COLOR_LIGHT);
        gridLightPainter.setAntiAlias(true);
        gridLightPainter.setStyle(Paint.Style.FILL);
        gridDarkPainter = new Paint();
        gridDarkPainter.setColor(GRID_COLOR_DARK);
        gridDarkPainter.setAntiAlias(true);
        gridDarkPainter.setStyle(Paint.Style.FILL);
        halfGridLightPainter = new Paint();
        halfGridLightPainter.setColor(DASHED_GRID_COLOR_LIGHT);
        halfGridLightPainter.setAntiAlias(true);
        halfGridLightPainter.setStyle(Paint.Style.FILL);
        // Half-hour lines are dashed, 3 pixels drawn and 2 skipped; the full-hour painters stay
        // solid.
        halfGridLightPainter.setPathEffect(new DashPathEffect(new float[] { 3, 2 }, 0));
        halfGridDarkPainter = new Paint();
        halfGridDarkPainter.setColor(DASHED_GRID_COLOR_DARK);
        halfGridDarkPainter.setAntiAlias(true);
        halfGridDarkPainter.setStyle(Paint.Style.FILL);
        halfGridDarkPainter.setPathEffect(new DashPathEffect(new float[] { 3, 2 }, 0));
        eventFgPainter = new Paint(Paint.FAKE_BOLD_TEXT_FLAG);
        eventFgPainter.setColor(EVENT_FG_COLOR1);
        eventFgPainter.setAntiAlias(true);
        eventFgPainter.setStyle(Paint.Style.FILL);
    }

    /**
     * Stores the calendar and derives the millisecond bounds of its day. The calendar object is
     * kept, not copied.
     */
    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
        Calendar dayCal = Calendar.getInstance();
        dayCal.setTime(calendar.getTime());
        dayCal.set(Calendar.HOUR_OF_DAY, 0);
        dayCal.set(Calendar.MINUTE, 0);
        dayCal.set(Calendar.SECOND, 0);
        dayCal.set(Calendar.MILLISECOND, 0);
        minTimeInDay = dayCal.getTimeInMillis();
        dayCal.set(Calendar.HOUR_OF_DAY, 23);
        dayCal.set(Calendar.MINUTE, 59);
        dayCal.set(Calendar.SECOND, 59);
        dayCal.set(Calendar.MILLISECOND, 999);
        // The upper bound is 23:59:59.999 plus 59 seconds, so it lies just past the following
        // midnight.
        maxTimeInDay = dayCal.getTimeInMillis() + 59000L;
        if (screenCanvas != null) {
            repaint();
        }
    }

    public Calendar getCalendar() {
        return calendar;
    }

    /**
     * Sorts the given list in place by start time and keeps that same list. It does not repaint,
     * so the new events show only after the next setCalendar or onMeasure.
     */
    public void setCalendarEvents(List<CalendarEvent> events) {
        this.events = events;
        Collections.sort(events, new Comparator<CalendarEvent>() {

            public int compare(CalendarEvent event1, CalendarEvent event2) {
                Calendar cal1 = Calendar.getInstance();
                cal1.setTimeInMillis(event1.getStartTime());
                Calendar cal2 = Calendar.getInstance();
                cal2.setTimeInMillis(event2.getStartTime());
                return cal1.compareTo(cal2);
            }
        });
    }

    public List<CalendarEvent> getCalendarEvents() {
        return events;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width and height are taken straight from the specs, whatever the measure mode.
        availableViewWidth = MeasureSpec.getSize(widthMeasureSpec);
        availableViewHeight = MeasureSpec.getSize(heightMeasureSpec);
        defaultAvailableViewHeight = availableViewHeight;
        setMeasuredDimension(availableViewWidth, availableViewHeight);
        // The bitmap is three screens tall, so the 24 hour rows need scrolling. For an 800-pixel
        // view it is 2400 pixels, each row 100 pixels and the header 57.
        availableViewHeight *= TIMES_HEIGHT_SCALE;
        screenBitmap = Bitmap.createBitmap(availableViewWidth, availableViewHeight, Bitmap.Config.ARGB_8888);
        screenCanvas = new Canvas(screenBitmap);
        // Both quotients are integer divisions done before the float assignment, so 800 / 14 gives
        // 57, not 57.14.
        DATE_TITLE_HEIGHT = defaultAvailableViewHeight / 14;
        TIME_ROW_HEIGHT = availableViewHeight / 24;
        timesFgPainter.setTextSize(TIME_ROW_HEIGHT / 2 - 3);
        Rect timesRect = new Rect();
        // The label width is measured on "23:00" and padded by 6 pixels; that width becomes the
        // left time column used by the grid, events and hit tests.
        timesFgPainter.getTextBounds("23:00", 0, 5, timesRect);
        TIME_CELL_WIDTH = timesRect.width() + 6;
        EVENT_TITLE_HEIGHT = TIME_ROW_HEIGHT / 2;
        // With row 100 and header 57 this gives -850 + 57 = -793.
        verticalTranslation = -(TIME_ROW_HEIGHT * STARTTIME) + DATE_TITLE_HEIGHT;
        dateTitleFgPainter.setTextSize(DATE_TITLE_HEIGHT * 0.7f);
        eventFgPainter.setTextSize(EVENT_TITLE_HEIGHT / 2);
        repaint();
    }

    /**
     * Redraws the whole bitmap from the current calendar, events and sizes, background first so
     * the earlier image is covered. It needs screenCanvas, so it only works after onMeasure.
     */
    private void repaint() {
        prepareBackground();
        prepareDayHoursRows();
        prepareDayEvents();
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The bitmap is drawn below the header band; both overlays rely on this same translation,
        // since they add verticalTranslation themselves.
        canvas.translate(0, DATE_TITLE_HEIGHT);
        canvas.drawBitmap(screenBitmap, 0, verticalTranslation, new Paint());
        if (isTimeSlotSelected) {
            onDrawTimeSlotSelected(canvas);
        }
        if (selectedEventArea != null) {
            onDrawEventSelected(canvas);
        }
        // The translation is undone and the header is painted last, over the top band, so grid
        // rows scrolled above it stay hidden.
        canvas.translate(0, -DATE_TITLE_HEIGHT);
        prepareDateHeader(canvas);
    }

    /**
     * Paints the header band and the weekday and date text. The baseline comes from the height of
     * a fixed measuring word rather than from the shown text, so it stays put whatever the date.
     * The text is centered in the band and then raised by the font descent.
     */
    private void prepareDateHeader(Canvas screenCanvas) {
        String monthName = getSelectedDate();
        String monthSizer = "septiembre";
        Rect monthNameRect = new Rect();
        dateTitleFgPainter.getTextBounds(monthSizer, 0, monthSizer.length(), monthNameRect);
        float monthNameHeight = monthNameRect.height();
        RectF headerRect = new RectF(0, 0, availableViewWidth, DATE_TITLE_HEIGHT);
        screenCanvas.drawRect(headerRect, dateTitleBgPainter);
        screenCanvas.drawText(monthName, 10, DATE_TITLE_HEIGHT - (DATE_TITLE_HEIGHT - monthNameHeight) / 2 - dateTitleFgPainter.descent(), dateTitleFgPainter);
    }

    private void onDrawTimeSlotSelected(Canvas canvas) {
        // Turns the stored touch into an hour index of the bitmap. With offset -793, row 100 and
        // touch 50, (50 + 793) / 100 = 8, so the 08:00 row is shaded, starting at 800 - 793 = 7
        // pixels below the header.
        int timeSlot = (int) ((onTouchedY + Math.abs(verticalTranslation)) / TIME_ROW_HEIGHT);
        float timeSlotStartY = timeSlot * TIME_ROW_HEIGHT + verticalTranslation;
        Shader shader = new LinearGradient(0, timeSlotStartY + 1, 0, timeSlotStartY + TIME_ROW_HEIGHT, SELECTION_TIMESLOT_COLOR_LIGHT, GRID_COLOR_DARK, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(shader);
        paint.setAntiAlias(true);
        canvas.drawRect(TIME_CELL_WIDTH, timeSlotStartY + 1, availableViewWidth, timeSlotStartY + TIME_ROW_HEIGHT, paint);
    }

    /**
     * Draws the pressed event again across the whole event area, ignoring its column, with a
     * darker gradient and its time and title. It needs selectedEventArea to be a current key of
     * displayedEvents.
     */
    private void onDrawEventSelected(Canvas canvas) {
        RectF translatedSelectedEventArea = new RectF(TIME_CELL_WIDTH, selectedEventArea.top + verticalTranslation, availableViewWidth, selectedEventArea.bottom + verticalTranslation);
        Shader shader = new LinearGradient(0, translatedSelectedEventArea.top, 0, translatedSelectedEventArea.bottom, SELECTED_EVENT_BG_COLOR_DARK, EVENT_BG_COLOR_LIGHT, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(shader);
        paint.setAntiAlias(true);
        canvas.drawRoundRect(translatedSelectedEventArea, EVENT_BOX_RATIO, EVENT_BOX_RATIO, paint);
        CalendarEvent event = displayedEvents.get(selectedEventArea);
        long st = event.getStartTime();
        long et = event.getEndTime();
        Calendar tmp = Calendar.getInstance();
        tmp.setTimeInMillis(st);
        float sth = tmp.get(Calendar.HOUR_OF_DAY);
        float stm = tmp.get(Calendar.MINUTE);
        String sHour = "" + (int) sth;
        if (sth < 10) {
            sHour = "0" + sHour;
        }
        String sMin = "" + (int) stm;
        if (stm < 10) {
            sMin = "0" + sMin;
        }
        tmp.setTimeInMillis(et);
        float eth = tmp.get(Calendar.HOUR_OF_DAY);
        float etm = tmp.get(Calendar.MINUTE);
        float ett = eth + (etm / 60);
        String eHour = "" + (int) eth;
        if (eth < 10) {
            eHour = "0" + eHour;
        }
        String eMin = "" + (int) etm;
        if (etm < 10) {
            eMin = "0" + eMin;
        }
        Rect titleBounds = new Rect();
        eventFgPainter.getTextBounds("00:00", 0, 5, titleBounds);
        float titleTimeHeight = titleBounds.height();
        // Hours and minutes are zero-padded by hand, so 9:05 to 10:30 becomes " 09:05-10:30".
        String titleTime = " " + sHour + ":" + sMin + "-" + eHour + ":" + eMin;
        canvas.drawText(titleTime + " : " + event.getTitle(), TIME_CELL_WIDTH, translatedSelectedEventArea.top + EVENT_TITLE_HEIGHT - (EVENT_TITLE_HEIGHT - titleTimeHeight) / 2, eventFgPainter);
    }

    private void prepareBackground() {
        screenCanvas.drawRect(0, 0, availableViewWidth, availableViewHeight, backgroundPainter);
    }

    private void prepareDayHoursRows() {
        // Left column background; each label is drawn with its baseline on its hour line, so the
        // text sits just above that line.
        screenCanvas.drawRect(0, 0, TIME_CELL_WIDTH, availableViewHeight, timesBgPainter);
        for (int i = 0; i < 24; i++) {
            String time = "" + i;
            if (i < 10) {
                time = "0" + time;
            }
            time = time + ":00";
            screenCanvas.drawText(time, 2, i * TIME_ROW_HEIGHT, timesFgPainter);
            // Every hour and half-hour line is a dark line one pixel below a light one, giving a
            // two-tone rule.
            screenCanvas.drawLine(TIME_CELL_WIDTH, i * TIME_ROW_HEIGHT + 1, availableViewWidth, i * TIME_ROW_HEIGHT + 1, gridDarkPainter);
            screenCanvas.drawLine(TIME_CELL_WIDTH, i * TIME_ROW_HEIGHT, availableViewWidth, i * TIME_ROW_HEIGHT, gridLightPainter);
            screenCanvas.drawLine(TIME_CELL_WIDTH, i * TIME_ROW_HEIGHT + TIME_ROW_HEIGHT / 2 + 1, availableViewWidth, i * TIME_ROW_HEIGHT + TIME_ROW_HEIGHT / 2 + 1, halfGridDarkPainter);
            screenCanvas.drawLine(TIME_CELL_WIDTH, i * TIME_ROW_HEIGHT + TIME_ROW_HEIGHT / 2, availableViewWidth, i * TIME_ROW_HEIGHT + TIME_ROW_HEIGHT / 2, halfGridLightPainter);
        }
    }

    /**
     * Lays out the sorted events as boxes in bitmap coordinates, draws them into screenCanvas and
     * records each box in displayedEvents. The column width comes from calculateColumnsRequired,
     * so overlapping events share the width beside the time column.
     */
    private void prepareDayEvents() {
        int columns = calculateColumnsRequired();
        float eventWidth = (availableViewWidth - TIME_CELL_WIDTH) / columns;
        new ConferenceFacade(getContext());
        List<RectF> coveredAreas = new ArrayList<RectF>();
        Rect titleBounds = new Rect();
        eventFgPainter.getTextBounds("00:00", 0, 5, titleBounds);
        float titleTimeHeight = titleBounds.height();
        displayedEvents.clear();
        for (CalendarEvent event : events) {
            DebugLogger.getInstance().debug(getClass(), "prepareDayEvents()", event.getDescription());
            long st = event.getStartTime();
            long et = event.getEndTime();
            Calendar tmp = Calendar.getInstance();
            tmp.setTimeInMillis(st);
            float sth = tmp.get(Calendar.HOUR_OF_DAY);
            float stm = tmp.get(Calendar.MINUTE);
            float stt = sth + (stm / 60);
            String sHour = "" + (int) sth;
            if (sth < 10) {
                sHour = "0" + sHour;
            }
            String sMin = "" + (int) stm;
            if (stm < 10) {
                sMin = "0" + sMin;
            }
            tmp.setTimeInMillis(et);
            float eth = tmp.get(Calendar.HOUR_OF_DAY);
            float etm = tmp.get(Calendar.MINUTE);
            float ett = eth + (etm / 60);
            String eHour = "" + (int) eth;
            if (eth < 10) {
                eHour = "0" + eHour;
            }
            String eMin = "" + (int) etm;
            if (etm < 10) {
                eMin = "0" + eMin;
            }
            // An end at exactly midnight is read as the end of this day, hour 24, rather than hour
            // 0.
            if (ett == 0) {
                ett = 24;
            }
            String titleTime = " " + sHour + ":" + sMin + "-" + eHour + ":" + eMin;
            float top = stt * TIME_ROW_HEIGHT;
            float bottom = ett * TIME_ROW_HEIGHT;
            // Short events are given at least a third of a row, so a 10-minute event is drawn as
            // tall as a 20-minute one.
            if (bottom - top < TIME_ROW_HEIGHT / 3) {
                bottom = top + TIME_ROW_HEIGHT / 3;
            }
            // Events from an earlier day start one title height above the bitmap, so their title
            // falls outside it; events into a later day run past the last row.
            if (st < minTimeInDay) {
                top = -EVENT_TITLE_HEIGHT;
            }
            if (et > maxTimeInDay) {
                bottom = 25 * TIME_ROW_HEIGHT + 1;
            }
            int column = 0;
            // Scan over earlier boxes in sort order: the column moves right each time a box
            // contains the candidate's top-left point, and the scan starts over after each move.
            // The 0.1 offset keeps an event that starts
            // just as another ends in the same column. With A 9:00-10:00 and B 9:30-10:30, A holds
            // the point at 9:30, so B goes to column 1.
            for (int i = 0; i < coveredAreas.size(); i++) {
                RectF rect = coveredAreas.get(i);
                DebugLogger.getInstance().debug(getClass(), "prepareDayEvents()", "Checking point(" + (TIME_CELL_WIDTH + (column * eventWidth)) + "," + top + ") in rect(" + (TIME_CELL_WIDTH + (column * eventWidth)) + "," + top + "," + (TIME_CELL_WIDTH + (column * eventWidth) + eventWidth) + "," + bottom + ")");
                if (rect.contains(TIME_CELL_WIDTH + (column * eventWidth), top + 0.1F)) {
                    column++;
                    i = -1;
                }
            }
            RectF eventRect = new RectF(TIME_CELL_WIDTH + (column * eventWidth), top, TIME_CELL_WIDTH + eventWidth + (column * eventWidth), bottom);
            Shader shader = new LinearGradient(0, top, 0, bottom, EVENT_BG_COLOR_LIGHT, EVENT_BG_COLOR_DARK, Shader.TileMode.CLAMP);
            // Odd columns use a darker end color, so neighboring overlapping boxes can be told
            // apart.
            if (column % 2 != 0) {
                shader = new LinearGradient(0, top, 0, bottom, EVENT_BG_COLOR_LIGHT, 0xff0090aa, Shader.TileMode.CLAMP);
            }
            Paint paint = new Paint();
            paint.setShader(shader);
            paint.setAntiAlias(true);
            screenCanvas.drawRoundRect(eventRect, EVENT_BOX_RATIO, EVENT_BOX_RATIO, paint);
            coveredAreas.add(eventRect);
            // RectF keys compare by value, and the same object is later used for lookup and
            // highlighting.
            displayedEvents.put(eventRect, event);
            screenCanvas.drawText(titleTime + " : " + event.getTitle(), TIME_CELL_WIDTH + (column * eventWidth), top + EVENT_TITLE_HEIGHT - (EVENT_TITLE_HEIGHT - titleTimeHeight) / 2, eventFgPainter);
        }
    }

    /**
     * Counts how many side-by-side columns the day needs by placing each event, clamped to the
     * day, in a grid of hours by column numbers. The result is at least 1 and is the highest
     * column used, counted from 1.
     */
    private int calculateColumnsRequired() {
        List<RectF> allEventsAreas = new ArrayList<RectF>();
        int totalColumns = 1;
        for (CalendarEvent evt : events) {
            long st = evt.getStartTime();
            if (st < minTimeInDay) {
                st = minTimeInDay;
            }
            long et = evt.getEndTime();
            if (et > maxTimeInDay) {
                et = maxTimeInDay;
            }
            Calendar tmp = Calendar.getInstance();
            tmp.setTimeInMillis(st);
            float sth = tmp.get(Calendar.HOUR_OF_DAY);
            float stm = tmp.get(Calendar.MINUTE);
            float stt = sth + (stm / 60);
            tmp.setTimeInMillis(et);
            float eth = tmp.get(Calendar.HOUR_OF_DAY);
            float etm = tmp.get(Calendar.MINUTE);
            float ett = eth + (etm / 60);
            if (ett == 0) {
                ett = 24;
            }
            // Column 1 spans x from 1 to 2 and y is the start and end in fractional hours, so
            // 9:30-10:30 becomes (1, 9.5, 2, 10.5).
            RectF evtArea = new RectF(1, stt, 2, ett);
            int column = getFreeColumnForEvent(evt.getTitle(), evtArea, allEventsAreas);
            allEventsAreas.add(evtArea);
            if (column > totalColumns) {
                totalColumns = column;
            }
        }
        return totalColumns;
    }

    /**
     * Moves evtArea one column right on each overlap with an earlier area and scans the list again
     * through the recursive call; the area is changed in place and its final left edge is
     * returned. RectF.intersects needs a real overlap, so 9-10 and 10-11 share a column.
     */
    private int getFreeColumnForEvent(String eventName, RectF evtArea, List<RectF> allEventsAreas) {
        for (RectF usedArea : allEventsAreas) {
            if (RectF.intersects(evtArea, usedArea)) {
                evtArea.left += 1;
                evtArea.right += 1;
                getFreeColumnForEvent(eventName, evtArea, allEventsAreas);
            }
        }
        return (int) evtArea.left;
    }

    /**
     * Maps a screen point into bitmap coordinates and returns the event whose box contains it, or
     * null. On a hit it also marks that box as selected for onDraw. When boxes overlap, HashMap
     * order decides which one wins.
     */
    public CalendarEvent onTouchCalendarEvent(float onX, float onY) {
        onY = onY - DATE_TITLE_HEIGHT;
        for (RectF evtArea : displayedEvents.keySet()) {
            if (evtArea.contains(onX, (onY + Math.abs(verticalTranslation)))) {
                selectedEventArea = evtArea;
                return displayedEvents.get(evtArea);
            }
        }
        return null;
    }

    public void onPressDownCalendarEvent(float onX, float onY) {
        invalidate();
    }

    /**
     * Clears the highlight set by onTouchCalendarEvent.
     */
    public void onPressUpCalendarEvent(float onX, float onY) {
        selectedEventArea = null;
        invalidate();
    }

    /**
     * Returns the hour index 0 to 23 under the touch, or -1 for a touch on the header band.
     */
    public int onTouchFreeTimeSlot(float onX, float onY) {
        int timeSlot = -1;
        if (onY > DATE_TITLE_HEIGHT) {
            onY = onY - DATE_TITLE_HEIGHT;
            timeSlot = (int) ((onY + Math.abs(verticalTranslation)) / TIME_ROW_HEIGHT);
        }
        return timeSlot;
    }

    /**
     * Touches on the header are ignored, so no slot is highlighted for them.
     */
    public void onPressDownFreeTimeSlot(float onX, float onY) {
        if (onY > DATE_TITLE_HEIGHT) {
            this.onTouchedY = onY - DATE_TITLE_HEIGHT;
            this.isTimeSlotSelected = true;
            invalidate();
        }
    }

    public void onPressUpFreeTimeSlot(float onX, float onY) {
        isTimeSlotSelected = false;
        invalidate();
    }

    /**
     * Scrolls by dy and keeps the bitmap between its top edge and a bottom limit half a row past
     * the view height. Returns false when either limit was hit. For an 800-pixel view, 2400-pixel
     * bitmap and 100-pixel rows, the offset stays between -1650 and 0.
     */
    public boolean onVerticalMove(float dy) {
        boolean movement = true;
        verticalTranslation += dy;
        if (verticalTranslation > 0) {
            verticalTranslation = 0;
            movement = false;
        }
        if (verticalTranslation + availableViewHeight < getHeight() - TIME_ROW_HEIGHT / 2) {
            verticalTranslation = (getHeight() - TIME_ROW_HEIGHT / 2) - availableViewHeight;
            movement = false;
        }
        invalidate();
        return movement;
    }

    public int getTimeSlotHeight() {
        return (int) TIME_ROW_HEIGHT;
    }

    /**
     * Formats the date with the pattern from resources and puts the localized weekday name in
     * front, separated by a comma.
     */
    private String getSelectedDate() {
        String dateStr = "";
        SimpleDateFormat sdf = new SimpleDateFormat(getContext().getResources().getString(R.string.daydateformat));
        dateStr = sdf.format(calendar.getTime());
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                dateStr = getContext().getResources().getString(R.string.sunday) + ", " + dateStr;
                break;
            case Calendar.MONDAY:
                dateStr = getContext().getResources().getString(R.string.monday) + ", " + dateStr;
                break;
            case Calendar.TUESDAY:
                dateStr = getContext().getResources().getString(R.string.tuesday) + ", " + dateStr;
                break;
            case Calendar.WEDNESDAY:
                dateStr = getContext().getResources().getString(R.string.wednesday) + ", " + dateStr;
                break;
            case Calendar.THURSDAY:
                dateStr = getContext().getResources().getString(R.string.thursday) + ", " + dateStr;
                break;
            case Calendar.FRIDAY:
                dateStr = getContext().getResources().getString(R.string.friday) + ", " + dateStr;
                break;
            case Calendar.SATURDAY:
                dateStr = getContext().getResources().getString(R.string.saturday) + ", " + dateStr;
                break;
            // Any other DAY_OF_WEEK value leaves an empty header text.
            default:
                dateStr = "";
                break;
        }
        return dateStr;
    }
}
