/*
 * Draws one day of a calendar as a scrollable timeline, with 24 hour rows, a fixed date header and
 * colored boxes for the events of that day. onMeasure sizes a bitmap three times taller than the
 * view. repaint paints the background, the hour grid and the event boxes into that bitmap once,
 * and onDraw then only blits it at the current vertical offset and overlays the header, a pressed
 * time slot or a pressed event. The touch methods turn screen coordinates into bitmap coordinates
 * through the same offset. The event list must be set before setCalendar or onMeasure triggers a
 * repaint, because setCalendarEvents does not repaint by itself.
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

public class CalendarDayView extends View {
	
	private static final int BACKGROUND_COLOR = 0xfff4f4f4;
	private static final int TIMES_BG_COLOR = 0xfff4f4f4;
	private static final int TIMES_FG_COLOR = 0xff525252;
	private static final int DATE_TITLE_BG_COLOR = 0xfff6f6f6;
	private static final int DATE_TITLE_BG_LIGHT_COLOR = 0x44ffffff;
	private static final int DATE_TITLE_FG_COLOR = 0xffe60000; 
	private static final int GRID_COLOR_LIGHT = 0xffdddddd;
	private static final int GRID_COLOR_DARK = 0xffdbdbdb;
	private static final int DASHED_GRID_COLOR_LIGHT = 0x99dddddd;
	private static final int DASHED_GRID_COLOR_DARK = 0x99dbdbdb;
	public static final int OWN_EVENT_BG_COLOR_LIGHT = 0xff00b0ca; 
	public static final int OWN_EVENT_BG_COLOR_DARK = 0xff00a0ba;
	public static final int OWN_EVENT_FG_COLOR1 = 0xffffffff;
	public static final int INVITATION_EVENT_BG_COLOR_LIGHT = 0xffa8b400;
	public static final int INVITATION_EVENT_BG_COLOR_DARK = 0xff98a400;
	public static final int INVITATION_EVENT_FG_COLOR1 = 0xffffffff;
	private static final int SELECTION_TIMESLOT_COLOR_LIGHT = 0xffebebeb;
	private static final int SELECTION_TIMESLOT_COLOR_DARK = 0xffdbdbdb;
	private static final int OWN_SELECTED_EVENT_BG_COLOR_LIGHT = 0xff00b0ca; 
	private static final int OWN_SELECTED_EVENT_BG_COLOR_DARK = 0xff00809a;
	private static final int INVITATION_SELECTED_EVENT_BG_COLOR_LIGHT = 0xffa8b400;
	private static final int INVITATION_SELECTED_EVENT_BG_COLOR_DARK = 0xff889400;
	/**
	 * Corner radius, in pixels, of the rounded event boxes, used for both the x and y radius.
	 */
	private static final float EVENT_BOX_RATIO = 8;
	private static final float MIN_VISIBLE_LENGTH = 0.5f; /*Horas mínimo para que sea visible un evento*/
	
	/**
	 * These sizes are static, so every instance shares them and the latest onMeasure of any
	 * instance overwrites them for all.
	 */
	private static float DATE_TITLE_HEIGHT;
	private static float TIME_ROW_HEIGHT;
	private static float TIME_CELL_WIDTH;
	private static float EVENT_TITLE_HEIGHT;
	
	/**
	 * After onMeasure this holds the bitmap height, which is the measured height times
	 * TIMES_HEIGHT_SCALE, not the view height; defaultAvailableViewHeight keeps the measured
	 * height.
	 */
	private int availableViewWidth;
	private int availableViewHeight;
	private int defaultAvailableViewHeight;
	/**
	 * Set by onPressDownFreeTimeSlot and cleared by onPressUpFreeTimeSlot; while true, onDraw
	 * shades the row under onTouchedY.
	 */
	private boolean isTimeSlotSelected;
	
	private Paint backgroundPainter;
	private Paint timesBgPainter;
	private Paint timesFgPainter;
	private Paint dateTitleBgPainter;
	private Paint dateTitleLightBgPainter;
	private Paint dateTitleFgPainter;
	
	private Paint gridLightPainter;
	private Paint gridDarkPainter;
	private Paint halfGridLightPainter;
	private Paint halfGridDarkPainter;
	private Paint ownEventFgPainter;
	private Paint invitationEventFgPainter;
	
	/**
	 * Off-screen image of the whole 24-hour column; it is rebuilt by repaint and drawn by onDraw,
	 * so changes to events only show after a repaint.
	 */
	private Bitmap screenBitmap;
	private Canvas screenCanvas;

	private Calendar calendar;
	private List<CalendarEvent> events;
	/**
	 * Maps each event's box, in bitmap pixels, to its event; it is filled by prepareDayEvents and
	 * searched by onTouchCalendarEvent and onDrawEventSelected.
	 */
	private HashMap<RectF, CalendarEvent> displayedEvents;
	
	/**
	 * Bounds of the shown day in epoch milliseconds, set by setCalendar; events that start before
	 * or end after them are stretched past the bitmap edges.
	 */
	private long minTimeInDay;
	private long maxTimeInDay;
	
	/**
	 * One of the keys of displayedEvents, so onDrawEventSelected can look the event up by this
	 * same object.
	 */
	private RectF selectedEventArea;
	
	private float STARTTIME = 8.5f; /*8:30*/
	/**
	 * The bitmap is this many view heights tall, so one view height shows about 24 / 3 = 8 hour
	 * rows.
	 */
	private int TIMES_HEIGHT_SCALE = 3;

	/**
	 * Y offset, in pixels, at which the bitmap is drawn; onVerticalMove keeps it at or below zero,
	 * and the touch methods add its absolute value to a screen y to get a bitmap y.
	 */
	private float verticalTranslation;
	
	/**
	 * Touch y minus the header height, kept from onPressDownFreeTimeSlot for
	 * onDrawTimeSlotSelected; -1 until the first press.
	 */
	private float onTouchedY = -1;

	/**
	 * Set by prepareDayEvents when it draws an own event or an invitation, reset by setCalendar,
	 * and read by prepareDateHeader to draw the colored marks in the header.
	 */
	private boolean areOwnConferences;

	private boolean areInvitationConferences;

	/**
	 * Only creates the paints; their text sizes depend on the row height and are set later in
	 * onMeasure.
	 */
	public CalendarDayView(Context context, AttributeSet xmlAttributes) {
		super(context, xmlAttributes);
		
		calendar = Calendar.getInstance();
		events = new ArrayList<CalendarEvent>();
		displayedEvents = new HashMap<RectF, CalendarEvent>();
		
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
		halfGridLightPainter.setPathEffect(new DashPathEffect(new float[] { 3, 2 },0));
		
		halfGridDarkPainter = new Paint();
		halfGridDarkPainter.setColor(DASHED_GRID_COLOR_DARK);
		halfGridDarkPainter.setAntiAlias(true);
		halfGridDarkPainter.setStyle(Paint.Style.FILL);
		halfGridDarkPainter.setPathEffect(new DashPathEffect(new float[] { 3, 2 },0));
		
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
	 * Stores the day, derives its millisecond bounds and repaints if the bitmap already exists;
	 * before the first onMeasure the bounds are only stored and the first measure draws them.
	 */
	public void setCalendar(Calendar calendar) {
		areInvitationConferences = false;
		areOwnConferences = false;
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
		// 23:59:59.999 plus 59,000 ms, so an event ending exactly at the next midnight is not
		// counted as running past the day.
		maxTimeInDay = dayCal.getTimeInMillis() + 60000 - 1000; // Milisegundos que contienen un minuto: se le quita un segundo para que no se pase de 24:00
		// The two flags were just cleared, so this repaint sets them again from the current events
		// before the header is drawn.
		if (screenCanvas != null) {
			repaint();
		}
	}
	
	public Calendar getCalendar() {
		return calendar;
	}

	/**
	 * Sorts the caller's list in place and keeps that same list, so later changes to it by the
	 * caller show on the next repaint.
	 */
	public void setCalendarEvents(List<CalendarEvent> events) {
		
		this.events = events;
		Collections.sort(events, new Comparator<CalendarEvent>() {

			@Override
			public int compare(CalendarEvent event1, CalendarEvent event2) {
				Calendar cal1 = Calendar.getInstance();
				cal1.setTimeInMillis(event1.getStartTime());
				Calendar cal2 = Calendar.getInstance();
				cal2.setTimeInMillis(event2.getStartTime());
				// Events starting in the same hour of the same day are ordered by end time in reverse,
				// since the end times are swapped; for 9:00-9:30 and 9:15-11:00 the second comes
				// first. Events in different hours compare by their full start times.
				if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
						&& cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
						&& cal1.get(Calendar.HOUR_OF_DAY) == cal2.get(Calendar.HOUR_OF_DAY)) { // Si las horas son iguales se ordena por fecha fin
					cal1.setTimeInMillis(event2.getEndTime());
					cal2.setTimeInMillis(event1.getEndTime());
				}
				return cal1.compareTo(cal2);
			}
			
		});
		
	}
	
	public List<CalendarEvent> getCalendarEvents() {
		return events;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// Takes the sizes from the specs as they are, whatever their mode, and the view reports
		// exactly those sizes.
		availableViewWidth = MeasureSpec.getSize(widthMeasureSpec);
		availableViewHeight = MeasureSpec.getSize(heightMeasureSpec);
		defaultAvailableViewHeight = availableViewHeight;
		setMeasuredDimension(availableViewWidth, availableViewHeight);
		// Only the bitmap is taller than the view; the view itself stays at the measured height.
		availableViewHeight *= TIMES_HEIGHT_SCALE;
		
		// A new full-size ARGB bitmap is allocated on every measure pass.
		screenBitmap = Bitmap.createBitmap(availableViewWidth, availableViewHeight, Bitmap.Config.ARGB_8888);
		screenCanvas = new Canvas(screenBitmap);
		
		// Both divisions are done on ints before widening to float; for a 700 px high view the
		// header is 700 / 14 = 50 and the row is 2100 / 24 = 87 px.
		DATE_TITLE_HEIGHT = defaultAvailableViewHeight / 14;
		TIME_ROW_HEIGHT = availableViewHeight / 24;
		timesFgPainter.setTextSize((TIME_ROW_HEIGHT / 2f) - 3);
		Rect timesRect = new Rect();
		timesFgPainter.getTextBounds("23:00", 0, 5, timesRect);
		// The time column is as wide as the widest two-digit label plus 6 px of margin; the event
		// columns start right after it.
		TIME_CELL_WIDTH = timesRect.width() + 6;
		EVENT_TITLE_HEIGHT = TIME_ROW_HEIGHT / 2f;
		
		// Places the STARTTIME row just below the header; with rows of 87 px and a header of 50 px
		// this is -739.5 + 50 = -689.5, and onDraw adds the header again, so the 8:30 line shows
		// at screen y 100.
		verticalTranslation = (-(TIME_ROW_HEIGHT * STARTTIME)) + DATE_TITLE_HEIGHT;
		
		dateTitleFgPainter.setTextSize(DATE_TITLE_HEIGHT * 0.7f);
		
		ownEventFgPainter.setTextSize(EVENT_TITLE_HEIGHT / 2f);
		invitationEventFgPainter.setTextSize(EVENT_TITLE_HEIGHT / 2f);
		
		repaint();
	}
	
	/**
	 * Order matters: the background is painted first, then the grid, then the events over it;
	 * invalidate then makes onDraw show the new bitmap.
	 */
	private void repaint() {
		prepareBackground();
		prepareDayHoursRows();
		prepareDayEvents();
		invalidate();
	}
	
	/**
	 * The header is drawn last, over the bitmap, so rows scrolled upwards pass under it.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		/*Titulo con la fecha*/
		canvas.translate(0, DATE_TITLE_HEIGHT);
		// A new Paint is created on each draw; the bitmap covers every row, and the canvas shows
		// only the part that falls inside the view.
		canvas.drawBitmap(screenBitmap, 0, verticalTranslation, new Paint());
		
		if (isTimeSlotSelected) {
			onDrawTimeSlotSelected(canvas);
		}
		if (selectedEventArea != null) {
			onDrawEventSelected(canvas);
		}
		
		// Undoes the header offset so the header is drawn at the top of the view.
		canvas.translate(0, -DATE_TITLE_HEIGHT);
		prepareDateHeader(canvas);
	}

	/**
	 * The parameter shadows the bitmap canvas field; onDraw passes the view's own canvas, so the
	 * header is never part of the bitmap.
	 */
	private void prepareDateHeader(Canvas screenCanvas) {
		
		String monthName = getSelectedDate();
		
		// Used only to measure a text height for centering, so the baseline does not change with
		// the letters of the actual date.
		String monthSizer = "septiembre";
		Rect monthNameRect = new Rect();
		dateTitleFgPainter.getTextBounds(monthSizer, 0, monthSizer.length(), monthNameRect);
		float monthNameHeight = monthNameRect.height();
		RectF headerRect = new RectF(0, 0, availableViewWidth, DATE_TITLE_HEIGHT);
		screenCanvas.drawRect(headerRect, dateTitleBgPainter);
		// Centers the measured text height inside the header, then lifts the baseline by the
		// paint's descent; the text starts 10 px from the left edge.
		screenCanvas.drawText(monthName, 10, DATE_TITLE_HEIGHT - ((DATE_TITLE_HEIGHT - monthNameHeight)/2f) - dateTitleFgPainter.descent(), dateTitleFgPainter);
		
		// The marks are 3 px wide vertical lines at the right edge, running from 5 px to 10 px
		// above the header bottom; when the header is under 18 px high that range is under 3 px,
		// so they run from 2 px to 4 px above the bottom.
		float top = 5;
		float bottom = headerRect.bottom - 10;
		int x = availableViewWidth - 6;
		if(areInvitationConferences) {
			Shader shader = new LinearGradient(0, top, 0, bottom, INVITATION_EVENT_BG_COLOR_LIGHT, INVITATION_EVENT_BG_COLOR_DARK, Shader.TileMode.CLAMP);
			Paint paint = new Paint();
			paint.setStrokeWidth(3);
			paint.setShader(shader);
			if((bottom - top) < 3) {
				top = 2;
				bottom = headerRect.bottom - 4;
			}
			screenCanvas.drawLine(x, top, x, bottom, paint);
			// The invitation mark takes the rightmost place and shifts the own mark 6 px to the
			// left; with only own events, the own mark is drawn at the rightmost place.
			x -= 6;
		}
		
		if(areOwnConferences) {
			Shader shader = new LinearGradient(0, top, 0, bottom, OWN_EVENT_BG_COLOR_LIGHT, OWN_EVENT_BG_COLOR_DARK, Shader.TileMode.CLAMP);
			Paint paint = new Paint();
			paint.setStrokeWidth(3);
			paint.setShader(shader);
		
			if((bottom - top) < 3) {
				top = 2;
				bottom = headerRect.bottom - 4;
			}
			screenCanvas.drawLine(x, top, x, bottom, paint);
		}
		
	}

	/**
	 * Draws over the bitmap on the already header-shifted canvas, so its y values are the bitmap y
	 * plus verticalTranslation.
	 */
	private void onDrawTimeSlotSelected(Canvas canvas) {
		
		// Rounds the touch down to a whole hour row; with y 150, offset -689.5 and rows of 87 px,
		// (150 + 689.5) / 87 = 9.65 gives row 9, drawn from 9 * 87 - 689.5 = 93.5.
		int timeSlot = (int) ((onTouchedY + Math.abs(verticalTranslation)) / TIME_ROW_HEIGHT);
		float timeSlotStartY = (timeSlot * TIME_ROW_HEIGHT) + verticalTranslation;
		Shader shader = new LinearGradient(0, timeSlotStartY + 1, 0, timeSlotStartY + TIME_ROW_HEIGHT, SELECTION_TIMESLOT_COLOR_LIGHT, SELECTION_TIMESLOT_COLOR_DARK, Shader.TileMode.CLAMP);
		Paint paint = new Paint();
		paint.setShader(shader);
		paint.setAntiAlias(true);
		canvas.drawRect(TIME_CELL_WIDTH, timeSlotStartY + 1, availableViewWidth, timeSlotStartY + TIME_ROW_HEIGHT, paint);
		
	}
	
	/**
	 * Redraws the pressed event over the bitmap at the full width right of the time column,
	 * whatever column the event has in the bitmap, with the gradient running from the dark color
	 * to the light one.
	 */
	private void onDrawEventSelected(Canvas canvas) {
		
		CalendarEvent event = displayedEvents.get(selectedEventArea);
		Shader 	shader;
		Paint 	eventFgPainter;
		
		// Shifts the stored bitmap box by the scroll offset into the header-shifted canvas.
		RectF translatedSelectedEventArea = new RectF(TIME_CELL_WIDTH,
													  selectedEventArea.top + verticalTranslation,  
													  availableViewWidth,
													  selectedEventArea.bottom + verticalTranslation);
		
		if ( event.isInvitation() ) {
			shader = new LinearGradient(0, translatedSelectedEventArea.top, 0,
										translatedSelectedEventArea.bottom,
										INVITATION_SELECTED_EVENT_BG_COLOR_DARK,
										INVITATION_SELECTED_EVENT_BG_COLOR_LIGHT, Shader.TileMode.CLAMP);
			eventFgPainter = invitationEventFgPainter;
		} else {
			shader = new LinearGradient(0, translatedSelectedEventArea.top, 0,
										translatedSelectedEventArea.bottom,
										OWN_SELECTED_EVENT_BG_COLOR_DARK,
										OWN_SELECTED_EVENT_BG_COLOR_LIGHT, Shader.TileMode.CLAMP);
			eventFgPainter = ownEventFgPainter;	
		}
		
		Paint paint = new Paint();
		paint.setShader(shader);
		paint.setAntiAlias(true);
		canvas.drawRoundRect(translatedSelectedEventArea, EVENT_BOX_RATIO, EVENT_BOX_RATIO, paint);
		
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
    	float ett = eth + (etm / 60f);
    	String eHour = "" + (int) eth;
    	if (eth < 10) {
    		eHour = "0" + eHour;
    	}
    	String eMin = "" + (int) etm;
    	if (etm < 10) {
    		eMin = "0" + eMin;
    	}
    	
    	Rect titleBounds = new Rect();
		// The text height is measured on digits only, so the title baseline is the same for every
		// event.
		eventFgPainter.getTextBounds("00:00", 0, 5, titleBounds);
		float titleTimeHeight = titleBounds.height();
		
		// Times come from the event's own hour and minute, not from the clamped box, so an event
		// spanning midnight still shows its real hours.
		String titleTime = " " + sHour + ":" + sMin + "-"  + eHour + ":" + eMin;
		canvas.drawText(titleTime + " : " + event.getTitle(),
						TIME_CELL_WIDTH,
						translatedSelectedEventArea.top + EVENT_TITLE_HEIGHT - ((EVENT_TITLE_HEIGHT - titleTimeHeight)/2f),
						eventFgPainter);
	}

	/**
	 * Fills the whole bitmap, which also erases the previous events before they are redrawn.
	 */
	private void prepareBackground() {
		screenCanvas.drawRect(0, 0, availableViewWidth, availableViewHeight, backgroundPainter);
	}
	
	/**
	 * Paints the label column and, for each hour, a solid line pair on the hour and a dashed pair
	 * on the half hour, each pair being a light line and a darker one 1 px lower.
	 */
	private void prepareDayHoursRows() {
		
		screenCanvas.drawRect(0, 0, TIME_CELL_WIDTH, availableViewHeight, timesBgPainter);
		
		for (int i = 0 ; i < 24 ; i++) {
			
			/*Separador (límite superior de la celda)*/
			String time = "" + i;
			if (i < 10) {
				time = "0" + time;
			}
			time += ":00";
			// The baseline sits on the row's top line, so each label lies just above the line of
			// its hour; text is 2 px from the left.
			screenCanvas.drawText(time, 2, i * TIME_ROW_HEIGHT, timesFgPainter);
			screenCanvas.drawLine(TIME_CELL_WIDTH, (i * TIME_ROW_HEIGHT) + 1, availableViewWidth, (i * TIME_ROW_HEIGHT) + 1, gridDarkPainter);
			screenCanvas.drawLine(TIME_CELL_WIDTH, (i * TIME_ROW_HEIGHT), availableViewWidth, (i * TIME_ROW_HEIGHT), gridLightPainter);
			
			// Both half-hour paints use a 3 px on, 2 px off dash.
			screenCanvas.drawLine(TIME_CELL_WIDTH, (i * TIME_ROW_HEIGHT) + (TIME_ROW_HEIGHT / 2f) + 1, availableViewWidth, (i * TIME_ROW_HEIGHT) + (TIME_ROW_HEIGHT / 2f) + 1, halfGridDarkPainter);
			screenCanvas.drawLine(TIME_CELL_WIDTH, (i * TIME_ROW_HEIGHT) + (TIME_ROW_HEIGHT / 2f), availableViewWidth, (i * TIME_ROW_HEIGHT) + (TIME_ROW_HEIGHT / 2f), halfGridLightPainter);
		}
	}
	
	/**
	 * Lays the events out in three passes: it finds a free column for each event in sorted order,
	 * widens each box to the right while it overlaps no other box, then paints every box and its
	 * clipped title into the bitmap.
	 */
	private void prepareDayEvents() {
		
		// Any event shorter than half an hour is drawn half a row high; for 9:00-9:15 with rows of
		// 87 px, 21.75 px grows to 43.5 px.
		float MIN_HEIGHT = TIME_ROW_HEIGHT * MIN_VISIBLE_LENGTH;
		
		// The column count only sets the slot width; boxes may still be pushed further right by
		// the overlap loop below.
		int columns = calculateColumnsRequired(MIN_VISIBLE_LENGTH);
		float eventWidth = (availableViewWidth - TIME_CELL_WIDTH) / (float) columns; 
		List<RectF> coveredAreas = new ArrayList<RectF>();
		Rect titleBounds = new Rect();
		
		ownEventFgPainter.getTextBounds("00:00", 0, 5, titleBounds);
		float titleTimeHeight = titleBounds.height();
		displayedEvents.clear();

		for (CalendarEvent event : events) {
			
			long st = event.getStartTime();
        	long et = event.getEndTime();

        	Calendar tmp = Calendar.getInstance();
        	tmp.setTimeInMillis(st);
        	float sth = tmp.get(Calendar.HOUR_OF_DAY);
        	float stm = tmp.get(Calendar.MINUTE);
        	float stt = sth + (stm / 60f);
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
        	float ett = eth + (etm / 60f);
        	String eHour = "" + (int) eth;
        	if (eth < 10) {
        		eHour = "0" + eHour;
        	}
        	String eMin = "" + (int) etm;
        	if (etm < 10) {
        		eMin = "0" + eMin;
        	}
        	
        	// An end at 0:00 is read as 24:00, so an event ending at midnight reaches the bottom
        	// of the day.
        	if (ett == 0) {
        		ett = 24;
        	}
        	
        	float top = stt * TIME_ROW_HEIGHT;
        	float bottom = ett * TIME_ROW_HEIGHT;
        	DebugLogger.getInstance().debug(getClass(), "prepareDayEvents()", "Event times 1: " + event.getTitle() + ":" + stt + "-" + ett + " -> " + top + " - " + bottom);
        	
        	// Events that began on an earlier day start half a row above the bitmap, so their
        	// title falls outside the drawn area.
        	if (st < minTimeInDay) {
        		top = -EVENT_TITLE_HEIGHT;
        	}
        	// Events that run past the day end one row and a pixel below the last row, so their
        	// box has no visible lower edge.
        	if (et > maxTimeInDay) {
        		bottom = (TIME_ROW_HEIGHT * 25) + 1;
        	}
        	
        	if (((bottom - top) < MIN_HEIGHT)) {
        		bottom = top + MIN_HEIGHT;
        	}
        	
        	DebugLogger.getInstance().debug(getClass(), "prepareDayEvents()", "Event times 2: " + event.getTitle() + ":" + stt + "-" + ett + " -> " + top + " - " + bottom);
        	
        	int column = 0;
        	// First guess: moves one column right for each earlier box that holds the point just
        	// below this top or overlaps this column's slot, checking them in list order.
        	for (RectF rect : coveredAreas) {
				if (rect.contains(TIME_CELL_WIDTH + (column * eventWidth), 0.10f + top) ||
						rect.intersects(TIME_CELL_WIDTH + (column * eventWidth), top, (TIME_CELL_WIDTH + (column * eventWidth) + eventWidth), bottom)) {
					column++;
				}
			}
        	
            RectF eventRect = new RectF(TIME_CELL_WIDTH + (column * eventWidth),
        								top,
        								TIME_CELL_WIDTH + (eventWidth) + (column * eventWidth),
        								bottom);
            
            DebugLogger.getInstance().debug(getClass(), "prepareDayEvents()", "Default: " + event.getTitle() + 
					" [" + eventRect + "]");
            
            // Keeps moving the box one column right until it overlaps none of the boxes placed
            // before; RectF.intersects needs a strict overlap, so a box ending where the next one
            // starts does not collide.
            boolean isCorrectlyPositioned = false;
            //calcular si existe solape y recolocarlo posteriormente
			do {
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
			} while (!isCorrectlyPositioned);
        	
			DebugLogger.getInstance().debug(getClass(), "prepareDayEvents()", "Adding to displayedEvents: " + event.getTitle() + 
					" [" + eventRect + "] -> event: " + event);
        	coveredAreas.add(eventRect);
        	displayedEvents.put(eventRect, event);
		}
		
		// Widens each box in turn: starting from its left edge, it tries the full width of all
		// columns and drops one column at a time while any other box is hit.
		Set<RectF> evtsRects = displayedEvents.keySet();
		float ERROR_MARGIN = 0.001f;
		//Optimiza el ancho: agrandar evento y recalcular
		for (RectF eventRect : evtsRects) {
			
			DebugLogger.getInstance().debug(getClass(), "prepareDayEvents()", "Optimizing " + eventRect + ".........");
			// The 0.001 px margin keeps the widened right edge just short of a column boundary.
			RectF tmp = new RectF(eventRect.left, eventRect.top, eventRect.left + (columns * eventWidth) - ERROR_MARGIN, eventRect.bottom);
			boolean intersects = true;
			do {
				intersects = false;
				for(RectF rect : evtsRects) {
					DebugLogger.getInstance().debug(getClass(), "prepareDayEvents()", eventRect + " != " + rect + " ----> " + (rect != eventRect));
					// The comparison is by reference, so a box is never tested against itself even
					// when another box has the same coordinates.
					if (rect != eventRect && RectF.intersects(tmp, rect)) {
						DebugLogger.getInstance().debug(getClass(), "prepareDayEvents()", "Intersection found for " + tmp + " with " + rect + "!!!!!!!");
						tmp.right -= eventWidth;
						intersects = true;
						DebugLogger.getInstance().debug(getClass(), "prepareDayEvents()", "Rest eventWidth: " + eventWidth + " -> New rect size: " + tmp);
						break;
					}
				}
			}
			while (intersects);
			
			// The result is capped at the view width; with two columns, an event with no overlap
			// in its hours gets the full width, and one beside an overlapping event keeps one
			// column.
			eventRect.right = tmp.right < availableViewWidth ? tmp.right : availableViewWidth;
			DebugLogger.getInstance().debug(getClass(), "prepareDayEvents()", "Width optimized: [" + eventRect + "]");
			
		}
		
		//Redibuja todos los eventos con el ancho recalculado
		int column = 0;
		// The counter below counts boxes in the order this loop meets them, not their layout
		// column; odd counts end their gradient in a different, darker color.
		for (RectF eventRect : displayedEvents.keySet()) {
			
			CalendarEvent event = displayedEvents.get(eventRect);
			if(event == null) {
				continue;
			}
		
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
	    	String eHour = "" + (int) eth;
	    	if (eth < 10) {
	    		eHour = "0" + eHour;
	    	}
	    	String eMin = "" + (int) etm;
	    	if (etm < 10) {
	    		eMin = "0" + eMin;
	    	}
	    	
	    	String titleTime = " " + sHour + ":" + sMin + "-"  + eHour + ":" + eMin;
			
	    	Shader 	shader;
	    	Paint eventFgPainter;
        	// Setting these flags here is what makes prepareDateHeader show the marks, so they
        	// only reflect events that were drawn.
        	if (event.isInvitation()) {
        		areInvitationConferences = true;
        		shader = new LinearGradient(0, eventRect.top, 0, eventRect.bottom, INVITATION_EVENT_BG_COLOR_LIGHT, INVITATION_EVENT_BG_COLOR_DARK, Shader.TileMode.CLAMP);
                if (column % 2 != 0) {
                	shader = new LinearGradient(0, eventRect.top, 0, eventRect.bottom, INVITATION_EVENT_BG_COLOR_LIGHT, 0xff848f00, Shader.TileMode.CLAMP);
                }
                eventFgPainter = invitationEventFgPainter;
            } else { // Own
            	areOwnConferences = true;
            	shader = new LinearGradient(0, eventRect.top, 0, eventRect.bottom, OWN_EVENT_BG_COLOR_LIGHT, OWN_EVENT_BG_COLOR_DARK, Shader.TileMode.CLAMP);
                if (column % 2 != 0) {
                	shader = new LinearGradient(0, eventRect.top, 0, eventRect.bottom, OWN_EVENT_BG_COLOR_LIGHT, 0xff0090aa, Shader.TileMode.CLAMP);
                }
                eventFgPainter = ownEventFgPainter;
            }
        	
        	Paint paint = new Paint();
			paint.setShader(shader);
			paint.setAntiAlias(true);
			screenCanvas.drawRoundRect(eventRect, EVENT_BOX_RATIO, EVENT_BOX_RATIO, paint);
			coveredAreas.add(eventRect);
        	displayedEvents.put(eventRect, event);
			
        	String eventInfo = titleTime + " : " + event.getTitle();
        	// Cuts the time and title text to the box width and ends it with an ellipsis when it
        	// does not fit.
        	CharSequence printableEventInfo = TextUtils.ellipsize(eventInfo, new TextPaint(eventFgPainter), eventRect.right - eventRect.left, TextUtils.TruncateAt.END); 
			// Same vertical centering as for a pressed event: digit height centered in the first
			// half row of the box, text starting at the box's left edge.
			screenCanvas.drawText(printableEventInfo.toString(), eventRect.left, eventRect.top + EVENT_TITLE_HEIGHT - ((EVENT_TITLE_HEIGHT - titleTimeHeight)/2f), eventFgPainter);
			column++;
		}
		
	}

	/**
	 * Calcula el número de columnas necesarias para pintar todos los eventos sin que se solapen
	 * @param minVisibleLength - Mínimo tamaño de la caja que contiene un evento
	 * @return número de columnas
	 */
	private int calculateColumnsRequired(float minVisibleLength) {
		
		// Places every event on a grid in hour units, each one column wide, and returns the
		// highest column used, which is at least 1.
		int columns = 1;
		List<RectF> allEventsAreas = new ArrayList<RectF>();
		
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
        	float stt = sth + (stm / 60f);
        	tmp.setTimeInMillis(et);
        	float eth = tmp.get(Calendar.HOUR_OF_DAY);
        	float etm = tmp.get(Calendar.MINUTE);
        	float ett = eth + (etm / 60f);
        	// An end at 0:00 is read as 24:00, as in prepareDayEvents.
        	if (ett == 0) {
        		ett = 24;
        	}
        	// Short events get the half-hour minimum here as well, so the count matches the boxes
        	// that prepareDayEvents will draw.
        	ett = (ett - stt) < minVisibleLength ? stt + minVisibleLength : ett;
        	
        	RectF evtArea = new RectF(1, stt, 2, ett); //(1, top, 2, bottom)
        	
        	// Columns here start at 1, since each area starts with left 1 and right 2; events at
        	// 9:00-10:00 and 9:30-10:30 get columns 1 and 2, giving two columns.
        	int column = getFreeColumnForEvent(evt.getTitle(), evtArea, allEventsAreas);
        	allEventsAreas.add(evtArea);
			
			if(column > columns) {
				columns = column;
			}
		}
		
		return columns;
	}
	
	/**
	 * Calcula los conflictos entre un evento dado y el resto de eventos
	 * @param event - evento que se quiere comprobar sus conflictos
	 * @param minVisibleLength - Mínimo tamaño de la caja que contiene un evento
	 * @return número de eventos que conflictan con el dado
	 */
	private int calculateEventsConflicts(CalendarEvent event, float minVisibleLength) {
		
		// Builds the hour-unit area of every other event, clamped to the day and stretched to the
		// minimum length, then counts how many of them the given event's area overlaps.
		int conflicts = 0;
		List<RectF> allEventsAreas = new ArrayList<RectF>();
		
		for (CalendarEvent evt : events) {
			
			if (evt != event) {
			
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
	        	float stt = sth + (stm / 60f);
	        	tmp.setTimeInMillis(et);
	        	float eth = tmp.get(Calendar.HOUR_OF_DAY);
	        	float etm = tmp.get(Calendar.MINUTE);
	        	float ett = eth + (etm / 60f);
	        	ett = (ett - stt) < minVisibleLength ? stt + minVisibleLength : ett;
	        	
	        	RectF evtArea = new RectF(1, stt, 2, ett); //(1, top, 2, bottom)
	        	
	        	allEventsAreas.add(evtArea);
			}
		}
		
		long st = event.getStartTime();
		if (st < minTimeInDay) {
			st = minTimeInDay;
		}
    	long et = event.getEndTime();
    	if (et > maxTimeInDay) {
    		et = maxTimeInDay;
    	}
    	
    	Calendar tmp = Calendar.getInstance();
    	tmp.setTimeInMillis(st);
    	float sth = tmp.get(Calendar.HOUR_OF_DAY);
    	float stm = tmp.get(Calendar.MINUTE);
    	float stt = sth + (stm / 60f);
    	tmp.setTimeInMillis(et);
    	float eth = tmp.get(Calendar.HOUR_OF_DAY);
    	float etm = tmp.get(Calendar.MINUTE);
    	float ett = eth + (etm / 60f);
    	ett = (ett - stt) < minVisibleLength ? stt + minVisibleLength : ett;
    	
    	RectF eventArea = new RectF(1, stt, 2, ett); //(1, top, 2, bottom)
    	
		for (RectF rect : allEventsAreas) {
			if (eventArea.intersect(rect)) {
				conflicts++;
			}
		}
    	
		return conflicts;
	}

	/**
	 * Moves the area one column right for each used area it overlaps and calls itself to scan the
	 * list again from the start with the moved area; the area's left edge, as an int, is the
	 * column.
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
	 * Returns the event whose box holds the touch, or null; a hit also makes that box the pressed
	 * one drawn by onDraw.
	 */
	public CalendarEvent onTouchCalendarEvent(float onX, float onY) {
		
		CalendarEvent event = null;
		// The header offset is removed first, then the scroll offset is added, mapping the touch
		// to bitmap y.
		onY -= DATE_TITLE_HEIGHT;
		Set<RectF> displayedAreas = displayedEvents.keySet();
		for (RectF evtArea : displayedAreas) {
			if (evtArea.contains(onX, Math.abs(verticalTranslation) + onY)) {
				selectedEventArea = evtArea;
				event = displayedEvents.get(evtArea);
				break;
			}
		}
		
		return event;
	}
	
	/**
	 * Only redraws; the pressed box must already have been set by onTouchCalendarEvent.
	 */
	public void onPressDownCalendarEvent(float onX, float onY) {
		invalidate();
	}
	
	/**
	 * Clears the pressed box, so onDraw stops drawing its highlight.
	 */
	public void onPressUpCalendarEvent(float onX, float onY) {
		selectedEventArea = null;
		invalidate();
	}
	
	/**
	 * Returns the hour row under the touch, from 0, or -1 when the touch is on the header; with y
	 * 200, header 50, offset -689.5 and rows of 87 px, (150 + 689.5) / 87 gives 9.
	 */
	public int onTouchFreeTimeSlot(float onX, float onY) {
		int timeSlot = -1;
		if (onY > DATE_TITLE_HEIGHT) {
			onY -= DATE_TITLE_HEIGHT;
			timeSlot = (int) ((onY + Math.abs(verticalTranslation)) / TIME_ROW_HEIGHT);
		}
		return timeSlot;
	}
	
	/**
	 * Touches on the header are ignored and leave no slot shaded.
	 */
	public void onPressDownFreeTimeSlot(float onX, float onY) {
		if (onY > DATE_TITLE_HEIGHT) {
			onTouchedY = onY - DATE_TITLE_HEIGHT;
			isTimeSlotSelected = true;
			invalidate();
		}
	}
	
	public void onPressUpFreeTimeSlot(float onX, float onY) {
		isTimeSlotSelected = false;
		invalidate();
	}

	/**
	 * Adds dy to the scroll offset and clamps it; returns false when a limit was hit.
	 */
	public boolean onVerticalMove(float dy) {
		
		boolean movement = true;
		
		verticalTranslation += dy;
		// Zero shows the top of the bitmap right under the header.
		if (verticalTranslation > 0) {
			verticalTranslation = 0;
			movement = false;
		}
		// The lowest offset leaves half a row below the bitmap end in view; with a view 700 px
		// high, a bitmap 2100 px high and rows of 87 px it is 700 - 43.5 - 2100 = -1443.5.
		if ((verticalTranslation + availableViewHeight) < ( getHeight() - (TIME_ROW_HEIGHT / 2f))) {				
			verticalTranslation = (getHeight() - (TIME_ROW_HEIGHT / 2f)) - availableViewHeight;
			movement = false;
		}
		
		invalidate();
		return movement;
	}
	
	/**
	 * Truncates the float row height to whole pixels.
	 */
	public int getTimeSlotHeight() {
		return (int) TIME_ROW_HEIGHT;
	}
	
	private String getSelectedDate() {
		
		// The date pattern comes from the app's string resources, and the weekday name is put in
		// front of the formatted date.
		SimpleDateFormat sdf = new SimpleDateFormat(this.getContext().getResources().getString(R.string.daydateformat));
		String dateStr = sdf.format(calendar.getTime());
		String s;
		
		// Calendar numbers the weekdays from 1 for Sunday to 7 for Saturday; any other value gives
		// an empty title.
		switch (calendar.get(Calendar.DAY_OF_WEEK)) {
		
			case 1:
				s = this.getContext().getResources().getString(R.string.sunday) + ", " + dateStr;
				break;
				
			case 2:
				s = this.getContext().getResources().getString(R.string.monday) + ", " + dateStr;
				break;
				
			case 3:
				s = this.getContext().getResources().getString(R.string.tuesday) + ", " + dateStr;
				break;
				
			case 4:
				s = this.getContext().getResources().getString(R.string.wednesday) + ", " + dateStr;
				break;
				
			case 5:
				s = this.getContext().getResources().getString(R.string.thursday) + ", " + dateStr;
				break;
				
			case 6:
				s = this.getContext().getResources().getString(R.string.friday) + ", " + dateStr;
				break;
				
			case 7:
				s = this.getContext().getResources().getString(R.string.saturday) + ", " + dateStr;
				break;
				
			default:
				s = "";
				break;
				
		}
		
		return s;
		
	}
	

}
