/*
 * Draws one day of calendar events as a vertically scrollable grid of hour rows. onMeasure sizes
 * an offscreen bitmap three view-heights tall, derives row, header and text sizes from it, and
 * calls repaint, which paints the background, the 24 hour rows and the event boxes into that
 * bitmap. onDraw then draws the bitmap shifted by verticalTranslation, adds the press highlights,
 * and draws a fixed date header on top. setCalendar sets the day bounds used to clip events that
 * span several days, and setCalendarEvents only sorts and stores the list, so events appear on the
 * next repaint. The touch methods turn screen y into bitmap y, and displayedEvents maps each
 * painted rectangle back to its event.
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
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import es.braretro.vec.empresas.R;
import es.braretro.vec.empresas.model.CalendarEvent;
import es.braretro.vec.empresas.util.DebugLogger;
import es.braretro.vec.empresas.util.HashMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class CalendarDayViewOptimized2 extends View {

	/**
	 * Corner radius, in pixels, for both axes of every event box drawn with drawRoundRect.
	 */
	private static final float EVENT_BOX_RATIO = 8;
	/**
	 * Measured in hours: any event shorter than this is stretched to this length, both when
	 * columns are counted and when boxes are laid out.
	 */
	private static final float MIN_VISIBLE_LENGTH = 0.5f;// Half an hour

	/**
	 * The LIGHT and DARK pairs are the two ends of the vertical gradient used for event boxes and
	 * for the marker lines in the header.
	 */
	public static final int OWN_EVENT_BG_COLOR_LIGHT = 0xFF00B0CA;
	public static final int OWN_EVENT_BG_COLOR_DARK = 0xFF00A0BA;
	public static final int OWN_EVENT_FG_COLOR1 = 0xFFFFFFFF;// Asistira -
															// Texto fondo
	public static final int INVITATION_EVENT_BG_COLOR_LIGHT = 0xFFA8B400;
	public static final int INVITATION_EVENT_BG_COLOR_DARK = 0xFF98A400;
	public static final int INVITATION_EVENT_FG_COLOR1 = 0xFFFFFFFF;// No
																	// asistira
																	// -Pendiente
																	// de
																	// respuesta
																	// - Texto
																	// fondo

	private static final int SELECTION_TIMESLOT_COLOR_DARK = 0xFFDBDBDB;
	private static final int SELECTION_TIMESLOT_COLOR_LIGHT = 0xFFEBEBEB;
	private static final int BACKGROUND_COLOR = 0xFFF4F4F4;
	private static final int TIMES_BG_COLOR = 0xFFF4F4F4;
	private static final int TIMES_FG_COLOR = 0xFF525252;
	private static final int GRID_COLOR_DARK = 0xFFDBDBDB;
	private static final int GRID_COLOR_LIGHT = 0xFFDDDDDD;
	private static final int DATE_TITLE_BG_COLOR = 0xFFF6F6F6;
	private static final int DATE_TITLE_FG_COLOR = 0xFFE60000;
	private static final int DATE_TITLE_BG_LIGHT_COLOR = 0x44FFFFFF;
	/**
	 * Selected boxes keep the light colour but pair it with a darker end, and onDrawEventSelected
	 * runs the gradient dark-to-light, the reverse of normal boxes.
	 */
	private static final int OWN_SELECTED_EVENT_BG_COLOR_LIGHT = OWN_EVENT_BG_COLOR_LIGHT;
	private static final int OWN_SELECTED_EVENT_BG_COLOR_DARK = 0xFF00809A;
	private static final int INVITATION_SELECTED_EVENT_BG_COLOR_LIGHT = INVITATION_EVENT_BG_COLOR_LIGHT;
	private static final int INVITATION_SELECTED_EVENT_BG_COLOR_DARK = 0xFF889400;
	private static final int DASHED_GRID_COLOR_DARK = 0x99DBDBDB;
	private static final int DASHED_GRID_COLOR_LIGHT = 0x99DDDDDD;
	/**
	 * screenCanvas and screenBitmap are the offscreen target created in onMeasure; both stay null
	 * until the first measure, which is why setCalendar checks screenCanvas before repainting.
	 */
	private Canvas screenCanvas;
	private Bitmap screenBitmap;
	/**
	 * defaultAvailableViewHeight holds the measured view height, while availableViewHeight is
	 * overwritten with the bitmap height, TIMES_HEIGHT_SCALE times larger.
	 */
	private int defaultAvailableViewHeight;
	private int availableViewHeight;
	private int availableViewWidth;
	/**
	 * Hour, as a fraction, used in onMeasure to compute the initial scroll offset: 8.5 is 08:30.
	 */
	private float STARTTIME = 8.5f;

	/**
	 * With a scale of 3, the 24 rows span three view heights, so one screen shows about eight
	 * hours.
	 */
	private int TIMES_HEIGHT_SCALE = 3;// Number of screens where times will be
										// drawn

	private float onTouchedY = -1;

	/**
	 * These static sizes are shared by every instance, stay zero before the first onMeasure, and
	 * are rewritten on each measure.
	 */
	private static float TIME_CELL_WIDTH;
	private static float TIME_ROW_HEIGHT;
	private static float DATE_TITLE_HEIGHT;
	private static float EVENT_TITLE_HEIGHT;

	/**
	 * Day bounds set by setCalendar; events that start earlier or end later are drawn running off
	 * the top or bottom of the bitmap.
	 */
	private long minTimeInDay;
	private long maxTimeInDay;

	/**
	 * Y position at which the bitmap is drawn. After onVerticalMove clamps it, it lies between a
	 * negative lower bound and 0, so its absolute value is the scrolled distance.
	 */
	private float verticalTranslation;
	private boolean isTimeSlotSelected;
	private List<CalendarEvent> events = new ArrayList<CalendarEvent>();
	/**
	 * Keys are event rectangles in bitmap coordinates, before scrolling; prepareDayEvents clears
	 * and rebuilds them, and the touch methods look events up through them.
	 */
	private HashMap<RectF, CalendarEvent> displayedEvents = new HashMap<RectF, CalendarEvent>();
	/**
	 * One of the displayedEvents keys, set by onTouchCalendarEvent and cleared by
	 * onPressUpCalendarEvent; while it is set, onDraw overlays that event.
	 */
	private RectF selectedEventArea;

	private Calendar calendar = Calendar.getInstance();
	/**
	 * setCalendar resets these flags, and prepareDayEvents sets them as it paints each kind of
	 * event; prepareDateHeader reads them to draw its coloured markers.
	 */
	private boolean areInvitationConferences;
	private boolean areOwnConferences;

	private Paint dateTitleBgPainter;
	private Paint dateTitleFgPainter;
	private Paint dateTitleLightBgPainter;
	private Paint backgroundPainter;
	private Paint timesBgPainter;
	private Paint timesFgPainter;
	private Paint gridLightPainter;
	private Paint gridDarkPainter;
	private Paint halfGridLightPainter;
	private Paint halfGridDarkPainter;
	private Paint ownEventFgPainter;
	private Paint invitationEventFgPainter;

	/**
	 * Every Paint is built once here. The text sizes are set later in onMeasure, because they
	 * depend on the measured row height.
	 */
	public CalendarDayViewOptimized2(Context context, AttributeSet xmlAttributes) {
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
		// Dash pattern of 3 pixels drawn and 2 skipped, used for the half-hour lines.
		halfGridLightPainter.setPathEffect(new DashPathEffect(new float[] { 3, 2 }, 0));

		halfGridDarkPainter = new Paint();
		halfGridDarkPainter.setColor(DASHED_GRID_COLOR_DARK);
		halfGridDarkPainter.setAntiAlias(true);
		halfGridDarkPainter.setStyle(Paint.Style.FILL);
		halfGridDarkPainter.setPathEffect(new DashPathEffect(new float[] { 3, 2 }, 0));

		ownEventFgPainter = new Paint(Paint.FAKE_BOLD_TEXT_FLAG);
		ownEventFgPainter.setColor(OWN_EVENT_FG_COLOR1);
		ownEventFgPainter.setAntiAlias(true);
		ownEventFgPainter.setStyle(Paint.Style.FILL);

		invitationEventFgPainter = new Paint(Paint.FAKE_BOLD_TEXT_FLAG);
		invitationEventFgPainter.setColor(INVITATION_EVENT_FG_COLOR1);
		invitationEventFgPainter.setAntiAlias(true);
		invitationEventFgPainter.setStyle(Paint.Style.FILL);
	}

	/**
	 * Resets both marker flags first, so the header shows only the kinds of events painted for the
	 * new day.
	 */
	public void setCalendar(Calendar cal) {
		this.areInvitationConferences = false;
		this.areOwnConferences = false;
		this.calendar = cal;

		Calendar fromCalendar = Calendar.getInstance();
		fromCalendar.setTime(cal.getTime());
		fromCalendar.set(Calendar.HOUR_OF_DAY, 0);
		fromCalendar.set(Calendar.MINUTE, 0);
		fromCalendar.set(Calendar.SECOND, 0);
		fromCalendar.set(Calendar.MILLISECOND, 0);

		// minTimeInDay is local midnight at the start of the given day.
		minTimeInDay = fromCalendar.getTimeInMillis();

		fromCalendar.set(Calendar.HOUR_OF_DAY, 23);
		fromCalendar.set(Calendar.MINUTE, 59);
		fromCalendar.set(Calendar.SECOND, 59);
		fromCalendar.set(Calendar.MILLISECOND, 999);
		// Upper bound of the day with 59 extra seconds of tolerance
		maxTimeInDay = fromCalendar.getTimeInMillis() + 59000;

		// Before the first measure there is no bitmap to paint into; onMeasure will repaint later.
		if (screenCanvas != null) {
			repaint();
		}
	}

	public Calendar getCalendar() {
		return this.calendar;
	}

	/**
	 * Keeps the caller's list object and sorts it in place, so the caller sees the new order. It
	 * doesn't repaint.
	 */
	public void setCalendarEvents(List<CalendarEvent> displayedEvents) {

		this.events = displayedEvents;
		// Events in different start hours are ordered by start time. Within the same start hour of a day
		// the comparator compares the end times swapped, so the later-ending event comes first:
		// 09:00-11:00 sorts before 09:30-10:00.
		Collections.sort(displayedEvents, new Comparator<CalendarEvent>() {
			@Override
			public int compare(CalendarEvent event1, CalendarEvent event2) {
				Calendar cal1 = Calendar.getInstance();
				cal1.setTimeInMillis(event1.getStartTime());
				Calendar cal2 = Calendar.getInstance();
				cal2.setTimeInMillis(event2.getStartTime());
				if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
						&& cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
						&& cal1.get(Calendar.HOUR_OF_DAY) == cal2.get(Calendar.HOUR_OF_DAY)) {
					cal1.setTimeInMillis(event2.getEndTime());
					cal2.setTimeInMillis(event1.getEndTime());
				}
				return cal1.compareTo(cal2);
			}
		});
	}

	public List<CalendarEvent> getCalendarEvents() {
		return this.events;
	}

	/**
	 * This is called to determine the size requirements for this view and all
	 * of its children.
	 * 
	 * @param widthMeasureSpec
	 *            Horizontal space requirements as imposed by the parent.
	 * @param heightMeasureSpec
	 *            Vertical space requirements as imposed by the parent.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Takes the spec sizes directly, whatever their mode, as both the measured size and the
		// bitmap width.
		this.availableViewWidth = MeasureSpec.getSize(widthMeasureSpec);
		this.availableViewHeight = MeasureSpec.getSize(heightMeasureSpec);
		this.defaultAvailableViewHeight = availableViewHeight;

		setMeasuredDimension(availableViewWidth, availableViewHeight);
		availableViewHeight = TIMES_HEIGHT_SCALE * availableViewHeight;

		// A fresh bitmap and canvas are made on every measure, which drops whatever was painted
		// before.
		this.screenBitmap = Bitmap.createBitmap(availableViewWidth, availableViewHeight, Bitmap.Config.ARGB_8888);
		this.screenCanvas = new Canvas(this.screenBitmap);

		// defaultAvailableViewHeight is an int, so the division truncates: a view height of 800
		// gives a header of 57. A bitmap height of 2400 gives rows of 100.
		DATE_TITLE_HEIGHT = defaultAvailableViewHeight / 14;
		TIME_ROW_HEIGHT = availableViewHeight / 24;

		// With a 100-pixel row, the hour labels use a text size of 47.
		timesFgPainter.setTextSize(TIME_ROW_HEIGHT / 2 - 3);
		Rect timesRect = new Rect();
		// The left column is the width of "23:00" plus 6 pixels, so every hour label fits.
		timesFgPainter.getTextBounds("23:00", 0, 5, timesRect);
		TIME_CELL_WIDTH = timesRect.width() + 6;

		// The title line is half a row, so event text size is a quarter row: 50 and 25 for a
		// 100-pixel row.
		EVENT_TITLE_HEIGHT = TIME_ROW_HEIGHT / 2;

		// With row 100 and header 57 the offset is -793. onDraw adds another 57, so bitmap y 850
		// (08:30) lands at screen y 114.
		verticalTranslation = (-TIME_ROW_HEIGHT * STARTTIME) + DATE_TITLE_HEIGHT;

		dateTitleFgPainter.setTextSize(DATE_TITLE_HEIGHT * 0.7f);
		ownEventFgPainter.setTextSize(EVENT_TITLE_HEIGHT / 2);
		invitationEventFgPainter.setTextSize(EVENT_TITLE_HEIGHT / 2);

		// Repaints only after all sizes are set, because every prepare step reads them.
		repaint();
	}

	/**
	 * The order matters: the background covers the old pixels, the grid goes on top of it, and the
	 * events go over the grid. invalidate then schedules onDraw.
	 */
	private void repaint() {
		// Background and Hours
		prepareBackground();
		prepareDayHoursRows();
		prepareDayEvents();

		// Force current view redraw
		invalidate();
	}

	/**
	 * Draws the prepared bitmap, the current selection and the date header.
	 * 
	 * @param canvas
	 *            The canvas on which the view is drawn.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		// Times (rows and events) are drawn with an offset for date title
		// header
		// (see prepareDateHeader method)
		canvas.translate(0, DATE_TITLE_HEIGHT);
		// Scrolling only changes this offset; the painted bitmap is reused, with no repaint of
		// rows or events.
		canvas.drawBitmap(screenBitmap, 0, verticalTranslation, new Paint());

		// The highlights are drawn in the same header-shifted coordinates, so they sit over the
		// scrolled bitmap.
		if (this.isTimeSlotSelected) {
			onDrawTimeSlotSelected(canvas);
		}
		if (this.selectedEventArea != null) {
			onDrawEventSelected(canvas);
		}

		// Removing the translation puts the header at the top of the view, where it covers any
		// rows scrolled under it.
		canvas.translate(0, -DATE_TITLE_HEIGHT);
		// Header has NOT offset. It is always on the same position
		prepareDateHeader(canvas);
	}

	/**
	 * Draws on the view canvas passed in, not on the offscreen bitmap. The parameter hides the
	 * field of the same name.
	 */
	private void prepareDateHeader(Canvas screenCanvas) {
		String dateTitle = (getSelectedDate());

		// FIXME: Change default month to current month name
		String anyItalianMonth = "septiembre";

		Rect rBounds = new Rect();
		// The text is centred using the height of this fixed word, not of the date string, so the
		// baseline stays steady from day to day.
		dateTitleFgPainter.getTextBounds(anyItalianMonth, 0, anyItalianMonth.length(), rBounds);
		float textHeight = rBounds.height(); // rBounds.bottom

		RectF rect = new RectF(0, 0, availableViewWidth, DATE_TITLE_HEIGHT);
		screenCanvas.drawRect(rect, dateTitleBgPainter);

		// Baseline = header height minus half the empty space minus descent. For a 57-pixel header
		// and 30-pixel text, that is 57 - 13.5 - descent.
		screenCanvas.drawText(dateTitle, 10, DATE_TITLE_HEIGHT - ((DATE_TITLE_HEIGHT - textHeight) / 2)
				- dateTitleFgPainter.descent(), dateTitleFgPainter);

		float offset = 5;
		float top = offset;
		float bottom = rect.bottom - 2 * offset;
		int x = availableViewWidth - 6;

		if (this.areInvitationConferences) {
			Shader invitationBgShader = new LinearGradient(0, top, 0, bottom, INVITATION_EVENT_BG_COLOR_LIGHT,
					INVITATION_EVENT_BG_COLOR_DARK, Shader.TileMode.CLAMP);
			Paint invitationBgPainter = new Paint();
			invitationBgPainter.setStrokeWidth(3);
			invitationBgPainter.setShader(invitationBgShader);

			// With these insets the line is under 3 pixels long once the header is shorter than 18
			// pixels; the line then spans from 2 to 4 pixels above the bottom.
			if (bottom-top < 3){
				top = 2;
				bottom = rect.bottom - 4;
			}
			screenCanvas.drawLine(x, top, x, bottom, invitationBgPainter);
			x -= 6;
		}
		if (this.areOwnConferences) {
			Shader ownBgShader = new LinearGradient(0, top, 0, bottom, OWN_EVENT_BG_COLOR_LIGHT, OWN_EVENT_BG_COLOR_DARK,
					Shader.TileMode.CLAMP);
			Paint ownBgPainter = new Paint();
			ownBgPainter.setStrokeWidth(3);
			ownBgPainter.setShader(ownBgShader);
			if (bottom-top < 3){
				top = 2;
				bottom = rect.bottom - 4;
			}
			screenCanvas.drawLine(x, top, x, bottom, ownBgPainter);
		}

	}

	/**
	 * Highlights the time slot the user is pressing in an empty area.
	 * 
	 * @param canvas
	 */
	private void onDrawTimeSlotSelected(Canvas canvas) {

		// Converts the press to an hour row. With press y 300, translation -793 and row 100, (300
		// + 793) / 100 gives row 10.
		int timeSlot = (int) ((this.onTouchedY + Math.abs(verticalTranslation)) / TIME_ROW_HEIGHT);

		// Get the top edge of the cell
		float posY = timeSlot * TIME_ROW_HEIGHT + verticalTranslation;
		// Back in screen terms, row 10 starts at 1000 - 793 = 207, so the highlight covers 208 to
		// 307, one pixel under the grid line.
		float top = posY + 1;
		float bottom = posY + TIME_ROW_HEIGHT;

		Shader shader = new LinearGradient(0, top, 0, bottom, SELECTION_TIMESLOT_COLOR_LIGHT,
				SELECTION_TIMESLOT_COLOR_DARK, Shader.TileMode.CLAMP);
		Paint p = new Paint();
		p.setShader(shader);
		p.setAntiAlias(true);

		// Starts at TIME_CELL_WIDTH so the hour labels stay visible.
		canvas.drawRect(TIME_CELL_WIDTH, top, availableViewWidth, bottom, p);
	}

	private void onDrawEventSelected(Canvas canvas) {

		// Looks the event up by the very rectangle object stored as a key by prepareDayEvents.
		CalendarEvent event = this.displayedEvents.get(selectedEventArea);
		
		// The selected box is shifted by the scroll and widened to the full grid width, so it
		// covers any neighbouring columns while it is pressed.
		RectF translatedSelectedEventArea = new RectF(TIME_CELL_WIDTH, selectedEventArea.top + verticalTranslation,
				availableViewWidth, selectedEventArea.bottom + verticalTranslation);

		Shader shader;
		Paint eventFgPainter;

		if (event.isInvitation()) {
			shader = new LinearGradient(0, translatedSelectedEventArea.top, 0, translatedSelectedEventArea.bottom,
					INVITATION_SELECTED_EVENT_BG_COLOR_DARK, INVITATION_SELECTED_EVENT_BG_COLOR_LIGHT,
					Shader.TileMode.CLAMP);
			eventFgPainter = invitationEventFgPainter;

		} else {
			shader = new LinearGradient(0, translatedSelectedEventArea.top, 0, translatedSelectedEventArea.bottom,
					OWN_SELECTED_EVENT_BG_COLOR_DARK, OWN_SELECTED_EVENT_BG_COLOR_LIGHT, Shader.TileMode.CLAMP);
			eventFgPainter = ownEventFgPainter;
		}

		Paint p = new Paint();
		p.setShader(shader);
		p.setAntiAlias(true);
		canvas.drawRoundRect(translatedSelectedEventArea, EVENT_BOX_RATIO, EVENT_BOX_RATIO, p);

		// Builds zero-padded HH and mm strings, so 9:05 becomes "09" and "05".
		long st = event.getStartTime();
		long et = event.getEndTime();

		Calendar tmp = Calendar.getInstance();
		tmp.setTimeInMillis(st);
		float sth = tmp.get(Calendar.HOUR_OF_DAY);
		float stm = tmp.get(Calendar.MINUTE);
		String sHour = "" + ((int) sth);
		if (sth < 10)
			sHour = "0" + sHour;
		String sMin = "" + ((int) stm);
		if (stm < 10)
			sMin = "0" + sMin;

		tmp.setTimeInMillis(et);
		float eth = tmp.get(Calendar.HOUR_OF_DAY);
		float etm = tmp.get(Calendar.MINUTE);
		float ett = eth + (etm / 60);
		String eHour = "" + ((int) eth);
		if (eth < 10)
			eHour = "0" + eHour;
		String eMin = "" + ((int) etm);
		if (etm < 10)
			eMin = "0" + eMin;

		Rect rBounds = new Rect();
		eventFgPainter.getTextBounds("00:00", 0, 5, rBounds);
		float textHeight = rBounds.height(); // rBounds.bottom
		
		
		// Gives text like " 09:05-10:30"; the event title is appended when drawn.
		String titleTime = ((" " + sHour + ":" + sMin) + "-" + (eHour + ":" + eMin));

		// It's not used text's baseline, because when exists event's overlapping
		// text top line is cutted
		canvas.drawText(titleTime + " : " + event.getTitle(), TIME_CELL_WIDTH,
				translatedSelectedEventArea.top + EVENT_TITLE_HEIGHT - ((EVENT_TITLE_HEIGHT - textHeight) / 2),
				eventFgPainter);
	}

	/**
	 * Fills the view bitmap with a background color.
	 * 
	 * Current implementation uses the default background color, but might be
	 * improved (for instance, someone could make the hole set color based on
	 * current day, setting unselectable background to one identical color... So
	 * this is kept as a reference.
	 */
	private void prepareBackground() {
		// Covers the whole three-screen bitmap, removing the previous day's drawing before rows
		// and events are painted.
		screenCanvas.drawRect(0, 0, availableViewWidth, availableViewHeight, backgroundPainter);
	}

	private void prepareDayHoursRows() {

		// Times BG
		screenCanvas.drawRect(0, 0, TIME_CELL_WIDTH, availableViewHeight, timesBgPainter);

		int i;
		for (i = 0; i < 24; i++) {

			// Times FG
			String time = "" + i;
			if (i<10)
				time= "0" + time;
			time+=":00";
			// The baseline sits on the hour's own line, so each label appears just above the line
			// it names.
			screenCanvas.drawText(time, 2, i * TIME_ROW_HEIGHT  
					, timesFgPainter);

			// Cell borders
			screenCanvas.drawLine(TIME_CELL_WIDTH, i * TIME_ROW_HEIGHT + 1, availableViewWidth, i * TIME_ROW_HEIGHT + 1,
					gridDarkPainter);
			screenCanvas.drawLine(TIME_CELL_WIDTH, i * TIME_ROW_HEIGHT, availableViewWidth, i * TIME_ROW_HEIGHT,
					gridLightPainter);

			// Half Cell borders
			screenCanvas.drawLine(TIME_CELL_WIDTH, i * TIME_ROW_HEIGHT + TIME_ROW_HEIGHT / 2 + 1, availableViewWidth, i
					* TIME_ROW_HEIGHT + TIME_ROW_HEIGHT / 2 + 1, halfGridDarkPainter);
			screenCanvas.drawLine(TIME_CELL_WIDTH, i * TIME_ROW_HEIGHT + TIME_ROW_HEIGHT / 2, availableViewWidth, i
					* TIME_ROW_HEIGHT + TIME_ROW_HEIGHT / 2, halfGridLightPainter);
		}
	}

	/**
	 * Works in three passes. It first places each event in the first column where it overlaps
	 * nothing already placed. It then widens each box to the right until it would hit another box.
	 * Finally it paints the boxes and their ellipsized titles.
	 */
	private void prepareDayEvents() {

		// With a 100-pixel row, no box is shorter than 50 pixels.
		float MIN_HEIGHT = TIME_ROW_HEIGHT * MIN_VISIBLE_LENGTH;

		int columns = calculateColumnsRequired(MIN_VISIBLE_LENGTH);
		// With a 480-pixel width, a 60-pixel label column and 3 columns, each column is 140 pixels
		// wide.
		float eventWidth = (availableViewWidth - TIME_CELL_WIDTH) / columns;

		String posibleTime = "00:00";
		List<RectF> coveredAreas = new ArrayList<RectF>();
		
		Rect rBounds = new Rect();
		// The height of "00:00" centres every event title in its title line.
		ownEventFgPainter.getTextBounds(posibleTime, 0, 5, rBounds);
		
		float textHeight = rBounds.height(); // rBounds.bottom

		this.displayedEvents.clear();


		for (CalendarEvent event : this.events) {

			long st = event.getStartTime();
			long et = event.getEndTime();

			Calendar tmp = Calendar.getInstance();
			tmp.setTimeInMillis(st);
			float sth = tmp.get(Calendar.HOUR_OF_DAY);
			float stm = tmp.get(Calendar.MINUTE);
			// Fractional start hour: 09:45 gives 9.75, so top = 975 with 100-pixel rows.
			float stt = sth + (stm / 60);
			String sHour = "" + ((int) sth);
			if (sth < 10)
				sHour = "0" + sHour;
			String sMin = "" + ((int) stm);
			if (stm < 10)
				sMin = "0" + sMin;

			tmp.setTimeInMillis(et);
			float eth = tmp.get(Calendar.HOUR_OF_DAY);
			float etm = tmp.get(Calendar.MINUTE);
			float ett = eth + (etm / 60);
			String eHour = "" + ((int) eth);
			if (eth < 10)
				eHour = "0" + eHour;
			String eMin = "" + ((int) etm);
			if (etm < 10)
				eMin = "0" + eMin;

			// An end at 00:00 is read as hour 24, so an event ending at midnight reaches the
			// bitmap bottom.
			if (ett == 0)
				ett = 24;

			float top = stt * TIME_ROW_HEIGHT;
			float bottom = ett * TIME_ROW_HEIGHT;
			if ((bottom - top) < MIN_HEIGHT)
				bottom = top + MIN_HEIGHT;

			// An event that began on an earlier day starts one title line above the bitmap, so its
			// title falls outside the bitmap and is not shown. One running past the day extends
			// beyond the bottom, to 2501 with 100-pixel rows.
			if (st < this.minTimeInDay) {
				top = -EVENT_TITLE_HEIGHT;
			}
			if (et > this.maxTimeInDay) {
				bottom = 25 * TIME_ROW_HEIGHT+1;
			}

			// Determine the appropiate column for current event
			int column = 0;
			boolean isCorrectlyPositioned = false;
			for (RectF rect : coveredAreas) {

				if (rect.contains(TIME_CELL_WIDTH + column * eventWidth, top + 0.1f)
						|| rect.intersects(TIME_CELL_WIDTH + column * eventWidth, top, TIME_CELL_WIDTH + column
								* eventWidth + eventWidth, bottom)) {
					column++;
				}
			}

			RectF eventRect = new RectF(TIME_CELL_WIDTH + column * eventWidth, top, TIME_CELL_WIDTH + eventWidth + (column * eventWidth),
					bottom);
			DebugLogger.getInstance().debug(
					this.getClass(),
					"prepareDayEvents()",
					"Default: " + event.getTitle() + " [" + eventRect + "]");

			// Each time an overlap is found the box moves one column right, and the scan restarts
			// from the first placed box. It stops only when no placed box overlaps.
			// RectF.intersects uses strict comparisons, so 09:00-10:00 and 10:00-11:00 share a
			// column.
			while (!isCorrectlyPositioned) {

				boolean recalculated = false;

				for (RectF rect : coveredAreas) {

					if (RectF.intersects(eventRect, rect)) {
						eventRect.left += eventWidth;
						eventRect.right += eventWidth;
						recalculated = true;
						break;
					}

				}

				if (!recalculated) {
					isCorrectlyPositioned = true;
				} else {
					isCorrectlyPositioned = false;
				}
			}

			DebugLogger.getInstance().debug(
					this.getClass(),
					"prepareDayEvents()",
					"Adding to displayedEvents: " + event.getTitle() + " [" + eventRect + "] -> event: "
							+ event);
			coveredAreas.add(eventRect);
			this.displayedEvents.put(eventRect, event);
			
		}
		


		// The probe box ends just short of a column boundary and is widened back afterwards, so a
		// neighbour whose edge lies exactly on a boundary is not counted as a hit through
		// rounding.
		final float ERROR_MARGIN = 0.001f;


		// Optimize each cell
		Set<RectF> evtsRects = this.displayedEvents.keySet();
		
		DebugLogger.getInstance().debug(
				this.getClass(),
				"prepareDayEvents()",
				"Optimizing (OUTER)" + evtsRects.size() + " rects...");
		
		for (RectF eventRect : evtsRects) {

			DebugLogger.getInstance().debug(
					this.getClass(),
					"prepareDayEvents()",
					"");
			DebugLogger.getInstance().debug(
					this.getClass(),
					"prepareDayEvents()",
					"Optimizing " + eventRect + ".........");

			boolean intersects = true;

			// Probes the full grid width to the right. For column 0 with 3 columns of 140 that is
			// 60 to 479.999; each hit takes one column off and the scan restarts.
			RectF tmp = new RectF(eventRect.left, eventRect.top, (eventRect.left + (columns * eventWidth) - ERROR_MARGIN),
					eventRect.bottom);

			while(intersects){
				
				boolean existsIntersection = false;
				
				DebugLogger.getInstance().debug(
						this.getClass(),
						"prepareDayEvents()",
						"Optimizing (INNER)" + evtsRects.size() + " rects...");
				
				for (RectF rect : evtsRects) {

					// Compares by reference, so the box is never tested against itself.
					if (rect != eventRect) {
	
						if (RectF.intersects(tmp, rect)) {
							DebugLogger.getInstance().debug(
									this.getClass(),
									"prepareDayEvents()",
									"Intersection found for " + tmp  + " with " + rect + "!!!!!!!");
							tmp.right -= eventWidth;
							existsIntersection = true;
							break;
						}
					}
				}
				
				intersects = existsIntersection;
			}


			// A probe that shrank to 199.999 gives right = 200, one column. If nothing shrank it,
			// 479.999 gives 480. A probe starting in a later column runs past the width and is
			// clamped to the view width.
			eventRect.right = tmp.right < availableViewWidth ? tmp.right + ERROR_MARGIN : availableViewWidth;
			DebugLogger.getInstance().debug(
					this.getClass(),
					"prepareDayEvents()",
					"Width optimized: [" + eventRect + "]");


		}
				

		// Counts painted events in the order keySet returns them, not their layout column; it only
		// alternates the gradient ends.
		int column=0;
		
		for (RectF eventRect : this.displayedEvents.keySet()) {


			DebugLogger.getInstance().debug(
					this.getClass(),
					"prepareDayEvents()",
					"Getting from displayedEvents:  [" + eventRect + "] -> Contains key: "
							+ this.displayedEvents.containsKey(eventRect));

			CalendarEvent event = this.displayedEvents.get(eventRect);
			
			DebugLogger.getInstance().debug(
					this.getClass(),
					"prepareDayEvents()",
					"Retrieved event:  [" + eventRect + "] -> event:"
							+ event);

			if (event != null) {

				long st = event.getStartTime();
				long et = event.getEndTime();
				
				Calendar tmp = Calendar.getInstance();
				tmp.setTimeInMillis(st);
				float sth = tmp.get(Calendar.HOUR_OF_DAY);
				float stm = tmp.get(Calendar.MINUTE);
				String sHour = "" + ((int) sth);
				if (sth < 10)
					sHour = "0" + sHour;
				String sMin = "" + ((int) stm);
				if (stm < 10)
					sMin = "0" + sMin;

				tmp.setTimeInMillis(et);
				float eth = tmp.get(Calendar.HOUR_OF_DAY);
				float etm = tmp.get(Calendar.MINUTE);
				String eHour = "" + ((int) eth);
				if (eth < 10)
					eHour = "0" + eHour;
				String eMin = "" + ((int) etm);
				if (etm < 10)
					eMin = "0" + eMin;
				
				String titleTime = ((" " + sHour + ":" + sMin) + "-" + (eHour + ":" + eMin));

				Shader shader;
				Paint eventFgPainter;
				if ( event.isInvitation()) {

				 DebugLogger.getInstance().debug(
				 this.getClass(),
				 "prepareDayEvents()",
				 "Invitation: " + event.getTitle() + " ["
				 + eventRect + "]");
				
				 // Tells prepareDateHeader to show the invitation marker.
				 this.areInvitationConferences = true;
				
				 shader = new LinearGradient(0, eventRect.top, 0,
				 eventRect.bottom, INVITATION_EVENT_BG_COLOR_LIGHT,
				 INVITATION_EVENT_BG_COLOR_DARK, Shader.TileMode.CLAMP);
				 
				 // Odd columns use a darker gradient end
				 if (column % 2 != 0) {
					 shader = new LinearGradient(0, eventRect.top, 0, eventRect.bottom, INVITATION_EVENT_BG_COLOR_LIGHT, 0xFF848F00, Shader.TileMode.CLAMP);
				 }
				 
				 eventFgPainter = this.invitationEventFgPainter;
				
				} else {
				
				 DebugLogger.getInstance().debug(
				 this.getClass(),
				 "prepareDayEvents()",
				 "Conference: " + event.getTitle() + " [" + eventRect
				 + "]");
				
				 this.areOwnConferences = true;
				
				 shader = new LinearGradient(0, eventRect.top, 0,
				 eventRect.bottom, OWN_EVENT_BG_COLOR_LIGHT,
				 OWN_EVENT_BG_COLOR_DARK, Shader.TileMode.CLAMP);
				 
				 // Odd columns use a darker gradient end
				 if (column % 2 != 0) {
					 shader = new LinearGradient(0, eventRect.top, 0, eventRect.bottom, OWN_EVENT_BG_COLOR_LIGHT, 0xFF0090AA, Shader.TileMode.CLAMP);
				 }
				 
				 eventFgPainter = this.ownEventFgPainter;
				
				}

				Paint p = new Paint();
				p.setShader(shader);
				p.setAntiAlias(true);
				screenCanvas.drawRoundRect(eventRect, EVENT_BOX_RATIO, EVENT_BOX_RATIO, p);
				coveredAreas.add(eventRect);
				this.displayedEvents.put(eventRect, event);
				String eventInfo = titleTime + " : " + event.getTitle();
				// Titles are cut to the box width with a trailing ellipsis, so text does not run
				// into the next column.
				CharSequence printableEventInfo = TextUtils.ellipsize(eventInfo, new TextPaint(eventFgPainter),
						eventRect.right - eventRect.left, TextUtils.TruncateAt.END);
				// FIXME: It seems the event and time must be defined separatedly and then formateed together
				screenCanvas.drawText(printableEventInfo.toString(), eventRect.left, eventRect.top + EVENT_TITLE_HEIGHT - ((EVENT_TITLE_HEIGHT - textHeight) / 2),
						eventFgPainter);

				column++;

			}

		}

	}

	/***
	 * Calculate how many columns will be displayed for the current day.
	 * 
	 * @param minVisibleLength
	 *            An intenal measure that means minimal size to be visible.
	 * @return The number of columns required.
	 */
	private int calculateColumnsRequired(float minVisibleLength) {

		// Lays events out in hour units, with each column one unit wide starting at x = 1. An
		// event's column number is its left edge after it has been shifted right.
		List<RectF> allEventsAreas = new ArrayList<RectF>();

		int totalColumns = 1;

		for (CalendarEvent evt : this.events) {

			long st = evt.getStartTime();
			// Times are clamped to the day bounds before they are turned into hours.
			if (st < this.minTimeInDay) {
				st = this.minTimeInDay;
			}
			long et = evt.getEndTime();
			if (et > this.maxTimeInDay) {
				et = this.maxTimeInDay;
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
			if (ett == 0)
				ett = 24;
			// Stretches short events exactly as prepareDayEvents does, so both passes agree on
			// which events overlap.
			if ((ett - stt) < minVisibleLength) {
				ett = stt + minVisibleLength;
			}

			RectF evtArea = new RectF(1, stt, 2, ett);

			// For 09:00-11:00, 10:00-12:00 and 10:30-11:00 the columns come out as 1, 2 and 3, so
			// the result is 3.
			int column = getFreeColumnForEvent(evt.getTitle(), evtArea, allEventsAreas);
			allEventsAreas.add(evtArea);

			if (column > totalColumns) {
				totalColumns = column;
			}
		}

		return totalColumns;
	}

	/**
	 * @param event
	 * @param minVisibleLength
	 * @return The number of events intersecting the given one.
	 */
	private int calculateEventsConflicts(CalendarEvent event, float minVisibleLength) {

		List<RectF> allEventsAreas = new ArrayList<RectF>();

		for (CalendarEvent evt : this.events) {

			if (evt != event) {

				long st = evt.getStartTime();
				if (st < this.minTimeInDay) {
					st = this.minTimeInDay;
				}
				long et = evt.getEndTime();
				if (et > this.maxTimeInDay) {
					et = this.maxTimeInDay;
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
				if ((ett - stt) < minVisibleLength) {
					ett = stt + minVisibleLength;
				}

				RectF evtArea = new RectF(1, stt, 2, ett);
				allEventsAreas.add(evtArea);
			}
		}

		long st = event.getStartTime();
		if (st < this.minTimeInDay) {
			st = this.minTimeInDay;
		}
		long et = event.getEndTime();
		if (et > this.maxTimeInDay) {
			et = this.maxTimeInDay;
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
		if ((ett - stt) < minVisibleLength) {
			ett = stt + minVisibleLength;
		}

		// Same clamping and minimum length as calculateColumnsRequired, so counts match that
		// layout.
		RectF eventArea = new RectF(1, stt, 2, ett);

		// Intersecting events' number
		int conflicts = 0;

		for (RectF rect : allEventsAreas) {

			if (eventArea.intersect(rect)) {
				conflicts++;
			}
		}

		return conflicts;
	}

	/**
	 * Calculate the first available column for the current event.
	 * 
	 * @param name
	 * @param evtArea
	 * @param previousEventsAreas
	 * @return The column assigned to the event.
	 */
	private int getFreeColumnForEvent(String name, RectF evtArea, List<RectF> previousEventsAreas) {

		for (RectF previousEventArea : previousEventsAreas) {
			if (RectF.intersects(evtArea, previousEventArea)) {
				evtArea.left += 1;
				evtArea.right += 1;
				getFreeColumnForEvent(name, evtArea, previousEventsAreas);
			}
		}
		return (int) evtArea.left;
	}

	/**
	 * Inform that user tapped on current event, returning it.
	 * 
	 * @param x
	 * @param y
	 * @return The touched event, or null if none.
	 */
	public CalendarEvent onTouchCalendarEvent(float x, float y) {
		// Removes the header and adds the scrolled distance. With y 300, header 57 and translation
		// -793 this gives 1036, row 10.36, about 10:21. x is used as is, since there is no
		// horizontal scroll.
		float onY = y - DATE_TITLE_HEIGHT;
		Set<RectF> displayedAreas = this.displayedEvents.keySet();

		CalendarEvent event = null;
		for (RectF evtArea : displayedAreas) {

			// The first matching box in key-set order is kept as the selection, for onDraw to
			// highlight.
			if (evtArea.contains(x, onY + Math.abs(verticalTranslation))) {
				this.selectedEventArea = evtArea;
				event = this.displayedEvents.get(evtArea);
				break;
			}
		}

		return event;
	}

	/**
	 * Inform that user is currenlty holding an event, repainting.
	 * 
	 * @param x
	 * @param y
	 */
	public void onPressDownCalendarEvent(float x, float y) {
		// Only redraws; the highlight appears only if onTouchCalendarEvent has already set
		// selectedEventArea.
		this.invalidate();

	}

	/**
	 * Informs that user released an event, repainting.
	 * 
	 * @param x
	 * @param y
	 */
	public void onPressUpCalendarEvent(float x, float y) {
		this.selectedEventArea = null;
		this.invalidate();
	}

	/**
	 * Inform that user touched a free area, returning the time slot identifier.
	 * 
	 * @param x
	 * @param y
	 * @return The integer value representing the time slot (24 hours system).
	 */
	public int onTouchFreeTimeSlot(float x, float y) {

		int timeSlot = -1;
		// Touches on the header return -1; otherwise the result is the hour row index, from 0 to
		// 23.
		if (y > DATE_TITLE_HEIGHT) {
			float onY = y - DATE_TITLE_HEIGHT;
			timeSlot = (int) ((onY + Math.abs(verticalTranslation)) / TIME_ROW_HEIGHT);
		}
		return timeSlot;
	}

	/**
	 * Inform that user is currently holding a free area, repainting.
	 * 
	 * @param x
	 * @param y
	 */
	public void onPressDownFreeTimeSlot(float x, float y) {
		// Presses on the header are ignored, so no highlight is drawn there.
		if (y > DATE_TITLE_HEIGHT) {
			this.onTouchedY = y - DATE_TITLE_HEIGHT;
			this.isTimeSlotSelected = true;
			this.invalidate();
		}
	}

	/**
	 * Inform that user released a free area, repainting.
	 * 
	 * @param x
	 * @param y
	 */
	public void onPressUpFreeTimeSlot(float x, float y) {
		this.isTimeSlotSelected = false;
		this.invalidate();
	}

	/**
	 * Scrolls the times vertically, keeping them within the drawn area.
	 * 
	 * @param dy
	 * @return false if the scroll reached a limit.
	 */
	public boolean onVerticalMove(float dy) {
		boolean movement = true;
		// Adds dy and then clamps to both limits, redrawing either way. The return value is false
		// when a limit stopped the move.
		verticalTranslation += dy;
		if (verticalTranslation > 0) {
			verticalTranslation = 0;
			movement = false;
		}
		// Lower limit: the bitmap bottom may rise to half a row above the view bottom. With view
		// 800, row 100 and bitmap 2400, that limit is -1650.
		if (verticalTranslation + availableViewHeight < getHeight() - TIME_ROW_HEIGHT / 2) {
			verticalTranslation = getHeight() - TIME_ROW_HEIGHT / 2 - availableViewHeight;
			movement = false;
		}
		this.invalidate();
		return movement;
	}

	public int getTimeSlotHeight() {
		// Truncates the fractional row height to whole pixels.
		return (int) TIME_ROW_HEIGHT;
	}

	private String getSelectedDate() {

		// Builds the formatter from the string resource each time it is called, so the header
		// follows the resource's pattern.
		SimpleDateFormat sdf = new SimpleDateFormat(getContext().getResources().getString(R.string.daydateformat));

		String date = sdf.format(calendar.getTime());
		String selectedDate = "";
		// DAY_OF_WEEK has only these seven values, so the result is always a localized weekday
		// name, a comma and the formatted date.
		switch (calendar.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:
			selectedDate = getContext().getResources().getString(R.string.sunday) + ", " + date;
			break;

		case Calendar.MONDAY:
			selectedDate = getContext().getResources().getString(R.string.monday) + ", " + date;
			break;

		case Calendar.TUESDAY:
			selectedDate = getContext().getResources().getString(R.string.tuesday) + ", " + date;
			break;

		case Calendar.WEDNESDAY:
			selectedDate = getContext().getResources().getString(R.string.wednesday) + ", " + date;
			break;

		case Calendar.THURSDAY:
			selectedDate = getContext().getResources().getString(R.string.thursday) + ", " + date;
			break;

		case Calendar.FRIDAY:
			selectedDate = getContext().getResources().getString(R.string.friday) + ", " + date;
			break;

		case Calendar.SATURDAY:
			selectedDate = getContext().getResources().getString(R.string.saturday) + ", " + date;
			break;
		}

		return selectedDate;
	}

}
