/*
 * Draws a Monday-first month calendar grid with event bars and maps touch coordinates to days.
 * onMeasure sizes an offscreen bitmap and the shared layout metrics. repaint then rebuilds the
 * day-cell map and paints the background, headers, cell fills, grid lines and event bars into that
 * bitmap in a fixed order. onDraw only copies the bitmap and overlays the pressed-day highlight.
 * setCalendar and setCalendarEvents repaint only once a bitmap exists, and the touch helpers read
 * dayCells, so they work only after the first measure pass.
 */
package es.braretro.vec.empresas.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import es.braretro.vec.empresas.R;
import es.braretro.vec.empresas.model.CalendarEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class CalendarMonthView extends View {
	private static int BACKGROUND_COLOR = 0xff000000;
	private static final int GRID_COLOR_LIGHT = 0xff909090;
	private static final int GRID_COLOR_DARK = 0xff606060;
	private static final int MONTH_WEEK_DAYS_BG_COLOR = 0xff9c2aa0;
	private static final int MONTH_WEEK_DAYS_DARK_BG_COLOR = 0xff6b2d5c;
	private static final int MONTH_WEEK_DAYS_LIGHT_BG_COLOR = 0xffa24389;
	private static final int MONTH_WEEK_DAYS_FG_COLOR = 0xffffffff;
	private static final int MONTH_DAY_HEADER_FG_ENABLED_COLOR = 0xff525252;
	private static final int MONTH_DAY_HEADER_FG_DISABLED_COLOR = 0xff525252;
	private static final int MONTH_DAY_HEADER_BG_COLOR = 0xff333333;
	private static final int DAY_SELECTED_COLOR_LIGHT = 0x88525252;
	private static final int DAY_SELECTED_COLOR_DARK = 0x88333333;
	private static final int WEEKEND_BG_COLOR = 0xdde60000;
	private static final int MONTH_DAY_BG_COLOR = 0xeeffffff;
	private static final int OTHER_MONTH_DAY_BG_COLOR = 0xaaffffff;
	private static final int TODAY_FG_COLOR = 0xff9c2aa0;
	private static final int INVITATION_EVENT_LINE_COLOR = 0xffa8b400;
	private static final int OWN_EVENT_LINE_COLOR = 0xff00b0ca;
	private static final int MORE_EVENTS_ARROW_COLOR = 0xff007c92;
	private static final int EVENT_TXT_COLOR = 0xff000000;
	private static final int MONTH_TITLE_BG_LIGHT_COLOR = 0x44ffffff;
	private static final int MONTH_TITLE_BG_COLOR = 0xfff6f6f6;
	private static final int MONTH_TITLE_FG_COLOR = 0xffe60000;
	/**
	 * Number of stacked event rows a cell can show. Rows reserved for multi-day bars carried from
	 * earlier cells count against it, and once events plus reserved rows exceed it a small arrow
	 * is drawn at the cell bottom.
	 */
	private static final int MAX_NUMBER_OF_EVENTS_PER_DAY = 3;
	
	/**
	 * Codes for the action a release maps to; onPushUpAction only ever returns ON_DATE_ACTION.
	 */
	public static final int ON_DATE_ACTION = 0;
	public static final int ON_SCHEDULE_BTN_ACTION = 1;
	public static final int ON_SCHEDULED_LIST_BTN_ACTION = 2;
	
	
	private static final int WEEK_DAYS = 7;
	/**
	 * These layout metrics are static, so every instance shares them and the view measured or
	 * repainted most recently sets them for all.
	 */
	private static float MONTH_TITLE_HEIGHT;
	private static float MONTH_DAYS_TITLE_HEIGHT;
	/**
	 * Kept as a float so the row-height division in repaint is done in floating point.
	 */
	private static float NUMBER_OF_WEEKS;
	private static float MONTH_DAY_HEADER_HEIGHT;
	private static float GRID_TOP;
	private static float DAY_COLUMN_WIDTH;
	private static float WEEK_ROW_HEIGHT;

	/**
	 * Keys are the midnight Date of each visible day in grid order, and values are that day's
	 * pixel rectangle. The map is rebuilt on every repaint.
	 */
	private TreeMap<Date, RectF> dayCells;

	private int availableViewWidth;
	private int availableViewHeight;

	private Calendar calendar = Calendar.getInstance();
	private List<CalendarEvent> events = new ArrayList<CalendarEvent>();

	private Paint monthTitleBgPainter;
	private Paint monthTitleFgPainter;
	private Paint monthTitleLightBgPainter;
	private Paint monthWeekDaysBgPainter;
	private Paint monthWeekDaysFgPainter;
	private Paint monthDayNumbersBgPainter;
	private Paint monthDayNumbersEnabledFgPainter;
	private Paint monthDayNumbersDisabledFgPainter;
	private Paint todayFgPainter;
	private Paint eventTextPainter;
	private Paint ownEventLinePainter;
	private Paint invitationEventLinePainter;
	private Paint gridLightPainter;
	private Paint gridDarkPainter;
	private Paint weekendBgPainter;
	private Paint monthDayBgPainter;
	private Paint otherMonthDayBgPainter;
	private Paint backgroundPainter;
	
	

	/**
	 * Holds everything except the selection highlight, drawn once per repaint and copied to the
	 * screen in onDraw.
	 */
	private Bitmap screenBitmap;
	private Canvas screenCanvas;
	/**
	 * Start of the first grid cell, which is the Monday on or before the 1st at midnight.
	 */
	private Date firstVisibleDate;
	private Date lastVisibleDate;
	/**
	 * Day under the finger between onPushDown and onPushUp. It is always one of the dayCells keys,
	 * so a map lookup by equality finds its rectangle.
	 */
	private Date selectedDate;

	/**
	 * Only the month and year of the calendar shape the grid. The visible period is recomputed at
	 * once, but painting waits until onMeasure has created screenCanvas.
	 */
	public void setCalendar(Calendar calendar) {
		this.calendar = calendar;
		initVisibleDatePeriod();
		if (screenCanvas != null)
			repaint();
	}

	public Calendar getCalendar() {
		return calendar;
	}

	public void setCalendarEvents(List<CalendarEvent> events) {
		// The list is kept by reference, so later changes to it show on the next repaint.
		this.events = events;
		if (screenCanvas != null)
			repaint();
	}

	public List<CalendarEvent> getCalendarEvents() {
		return events;
	}

	public CalendarMonthView(Context context, AttributeSet xmlAttributes) {
		super(context, xmlAttributes);

		// Computing the week count calls getFirstVisibleDate, which lazily fills firstVisibleDate
		// and lastVisibleDate from the default calendar, the current date.
		NUMBER_OF_WEEKS = getNumberOfWeeksOfMonth();

		backgroundPainter = new Paint();
		backgroundPainter.setColor(BACKGROUND_COLOR);
		backgroundPainter.setAntiAlias(false);
		backgroundPainter.setStyle(Paint.Style.FILL);
		
		monthTitleBgPainter = new Paint();
		monthTitleBgPainter.setColor(MONTH_TITLE_BG_COLOR);
		monthTitleBgPainter.setAntiAlias(true);
		monthTitleBgPainter.setStyle(Paint.Style.FILL);

		monthTitleFgPainter = new Paint(Paint.LINEAR_TEXT_FLAG);
		monthTitleFgPainter.setColor(MONTH_TITLE_FG_COLOR);
		monthTitleFgPainter.setAntiAlias(true);
		monthTitleFgPainter.setStyle(Paint.Style.FILL);

		monthTitleLightBgPainter = new Paint();
		monthTitleLightBgPainter.setStyle(Paint.Style.FILL);
		monthTitleLightBgPainter.setColor(MONTH_TITLE_BG_LIGHT_COLOR);
		monthTitleLightBgPainter.setAntiAlias(true);

		monthWeekDaysBgPainter = new Paint();
		monthWeekDaysBgPainter.setColor(MONTH_WEEK_DAYS_BG_COLOR);
		monthWeekDaysBgPainter.setAntiAlias(true);
		monthWeekDaysBgPainter.setStyle(Paint.Style.FILL);

		monthWeekDaysFgPainter = new Paint(Paint.LINEAR_TEXT_FLAG);
		monthWeekDaysFgPainter.setColor(MONTH_WEEK_DAYS_FG_COLOR);
		monthWeekDaysFgPainter.setAntiAlias(true);
		monthWeekDaysFgPainter.setStyle(Paint.Style.FILL);

		monthDayNumbersBgPainter = new Paint();
		monthDayNumbersBgPainter.setColor(MONTH_DAY_HEADER_BG_COLOR);
		monthDayNumbersBgPainter.setAntiAlias(true);
		monthDayNumbersBgPainter.setStyle(Paint.Style.FILL);

		monthDayNumbersEnabledFgPainter = new Paint(Paint.LINEAR_TEXT_FLAG);
		monthDayNumbersEnabledFgPainter
				.setColor(MONTH_DAY_HEADER_FG_ENABLED_COLOR);
		monthDayNumbersEnabledFgPainter.setAntiAlias(true);
		monthDayNumbersEnabledFgPainter.setStyle(Paint.Style.FILL);

		monthDayNumbersDisabledFgPainter = new Paint(Paint.LINEAR_TEXT_FLAG);
		monthDayNumbersDisabledFgPainter
				.setColor(MONTH_DAY_HEADER_FG_DISABLED_COLOR);
		monthDayNumbersDisabledFgPainter.setAntiAlias(true);
		monthDayNumbersDisabledFgPainter.setStyle(Paint.Style.FILL);

		todayFgPainter = new Paint(Paint.LINEAR_TEXT_FLAG);
		todayFgPainter.setColor(TODAY_FG_COLOR);
		todayFgPainter.setAntiAlias(true);
		todayFgPainter.setStyle(Paint.Style.FILL);

		eventTextPainter = new Paint();
		eventTextPainter.setColor(EVENT_TXT_COLOR);
		eventTextPainter.setAntiAlias(true);
		eventTextPainter.setStyle(Paint.Style.FILL);

		ownEventLinePainter = new Paint();
		ownEventLinePainter.setColor(OWN_EVENT_LINE_COLOR);
		ownEventLinePainter.setAntiAlias(true);
		ownEventLinePainter.setStyle(Paint.Style.FILL);
		// drawLine uses this 4 px width and the round caps whatever the style, giving event bars
		// rounded ends.
		ownEventLinePainter.setStrokeWidth(4);
		ownEventLinePainter.setStrokeCap(Paint.Cap.ROUND);

		invitationEventLinePainter = new Paint();
		invitationEventLinePainter.setColor(INVITATION_EVENT_LINE_COLOR);
		invitationEventLinePainter.setAntiAlias(true);
		invitationEventLinePainter.setStyle(Paint.Style.FILL);
		invitationEventLinePainter.setStrokeWidth(4);
		invitationEventLinePainter.setStrokeCap(Paint.Cap.ROUND);
		
		gridLightPainter = new Paint();
		gridLightPainter.setColor(GRID_COLOR_LIGHT);
		gridLightPainter.setAntiAlias(true);
		
		gridDarkPainter = new Paint();
		gridDarkPainter.setColor(GRID_COLOR_DARK);
		gridDarkPainter.setAntiAlias(true);

		weekendBgPainter = new Paint();
		weekendBgPainter.setStyle(Paint.Style.FILL);
		weekendBgPainter.setColor(WEEKEND_BG_COLOR);

		monthDayBgPainter = new Paint();
		monthDayBgPainter.setStyle(Paint.Style.FILL);
		monthDayBgPainter.setColor(MONTH_DAY_BG_COLOR);

		otherMonthDayBgPainter = new Paint();
		otherMonthDayBgPainter.setStyle(Paint.Style.FILL);
		otherMonthDayBgPainter.setColor(OTHER_MONTH_DAY_BG_COLOR);

	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The spec sizes are taken whatever the measure mode, so the view always claims all the
		// space the parent offers.
		availableViewWidth = MeasureSpec.getSize(widthMeasureSpec);
		availableViewHeight = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(availableViewWidth, availableViewHeight);

		// A fresh bitmap is allocated on every measure pass and all static content is redrawn into
		// it. Bitmap.createBitmap rejects a zero width or height, so the view must be given a
		// non-empty size.
		screenBitmap = Bitmap.createBitmap(availableViewWidth,
				availableViewHeight, Bitmap.Config.ARGB_8888);
		screenCanvas = new Canvas(screenBitmap);

		// height / 14 is integer division before the float store. A 700 px view gives 50 px for
		// the title and weekday bands, 25 px for the day-number band and a GRID_TOP of 100; a 705
		// px view gives the same 50.
		MONTH_DAY_HEADER_HEIGHT = MONTH_DAYS_TITLE_HEIGHT = MONTH_TITLE_HEIGHT = availableViewHeight / 14;
		MONTH_DAY_HEADER_HEIGHT /= 2;
		GRID_TOP = MONTH_TITLE_HEIGHT + MONTH_DAYS_TITLE_HEIGHT;

		// Example: a 700 px wide view gives 100 px columns.
		DAY_COLUMN_WIDTH = availableViewWidth / (float) WEEK_DAYS;

		monthTitleFgPainter.setTextSize(MONTH_TITLE_HEIGHT * 0.7f);
		monthWeekDaysFgPainter.setTextSize(MONTH_DAYS_TITLE_HEIGHT / 2);
		monthDayNumbersEnabledFgPainter
				.setTextSize(MONTH_DAY_HEADER_HEIGHT * 0.8f);
		monthDayNumbersDisabledFgPainter
				.setTextSize(MONTH_DAY_HEADER_HEIGHT * 0.8f);
		// Today's number is drawn 4 px larger than the other day numbers.
		todayFgPainter.setTextSize(MONTH_DAY_HEADER_HEIGHT * 0.8f + 4);

		repaint();
	}

	private void repaint() {
		
		// The week count depends on the month in calendar, so it is recomputed before every
		// layout.
		NUMBER_OF_WEEKS = getNumberOfWeeksOfMonth();

		// Example: 700 px high, with GRID_TOP 100 and five weeks, gives 120 px rows, and the event
		// text size becomes (120 - 25) / 5 = 19.
		WEEK_ROW_HEIGHT = (availableViewHeight - GRID_TOP) / NUMBER_OF_WEEKS;

		eventTextPainter.setTextSize((WEEK_ROW_HEIGHT - MONTH_DAY_HEADER_HEIGHT)/ 5);

		Calendar tmp = Calendar.getInstance();
		tmp.setTime(calendar.getTime());
		tmp.set(Calendar.DAY_OF_MONTH, 1);
		// Steps back from the 1st by its Monday-based index. If the 1st is a Wednesday (index 2),
		// the grid starts on the Monday two days earlier.
		tmp.add(Calendar.DAY_OF_YEAR, - translateDayOfWeekPosition(tmp));
		// Midnight keys make every cell Date equal to the others built the same way, so later
		// lookups by a cell's Date match exactly.
		tmp.set(Calendar.HOUR_OF_DAY, 0);
		tmp.set(Calendar.MINUTE, 0);
		tmp.set(Calendar.SECOND, 0);
		tmp.set(Calendar.MILLISECOND, 0);
		firstVisibleDate = tmp.getTime();
		dayCells = new TreeMap<Date, RectF>();

		// Cells are filled row by row, Monday to Sunday, one day per cell. After the loop, tmp
		// holds the day after the last cell.
		for (int i = 0; i < NUMBER_OF_WEEKS; i++) {
			for (int j = 0; j < WEEK_DAYS; j++) {
				RectF cellBounds = new RectF(j * DAY_COLUMN_WIDTH, GRID_TOP + i
						* WEEK_ROW_HEIGHT, j * DAY_COLUMN_WIDTH
						+ DAY_COLUMN_WIDTH, GRID_TOP + i * WEEK_ROW_HEIGHT
						+ WEEK_ROW_HEIGHT);
				Date cellDate = tmp.getTime();
				dayCells.put(cellDate, cellBounds);
				tmp.add(Calendar.DAY_OF_YEAR, 1);
			}
		}
		// Moves to the end of the day and then back one day, so lastVisibleDate is 23:59:59.999 on
		// the last cell's date.
		tmp.set(Calendar.HOUR_OF_DAY, 23);
		tmp.set(Calendar.MINUTE, 59);
		tmp.set(Calendar.SECOND, 59);
		tmp.set(Calendar.MILLISECOND, 999);
		tmp.add(Calendar.DAY_OF_YEAR, -1);
		lastVisibleDate = tmp.getTime();

		// Order matters. The background needs dayCells, cell fills must come before the grid lines
		// so the lines stay visible, and event bars go last over everything.
		prepareBackground();
		prepareMonthHeader();
		prepareMonthWeekDaysHeader();
		prepareMonthDayNumbersHeader();
		prepareCellDays();
		prepareMonthDaysGrid();
		prepareCellEvents();

		// Only schedules onDraw, because the bitmap is already complete.
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The selection is overlaid each frame rather than baked into the bitmap, so pressing a
		// cell needs no repaint.
		canvas.drawBitmap(screenBitmap, 0, 0, new Paint());
		if (selectedDate != null) {
			onDrawSelectedDate(canvas);
		}
	}

	private void onDrawSelectedDate(Canvas canvas) {
		RectF selectedRect = dayCells.get(selectedDate);
		if (selectedRect != null) {
			// Insets the left and top by one pixel, leaving the light grid line on those edges
			// uncovered.
			RectF selection = new RectF(selectedRect.left + 1,
					selectedRect.top + 1, selectedRect.right,
					selectedRect.bottom);
			// Both selection colours are semi-transparent, so the cell content shows through the
			// gradient.
			Shader shader = new LinearGradient(0, selectedRect.top + 1, 0,
					selectedRect.bottom, DAY_SELECTED_COLOR_LIGHT,
					DAY_SELECTED_COLOR_DARK, Shader.TileMode.CLAMP);
			Paint paint = new Paint();
			paint.setShader(shader);
			paint.setAntiAlias(true);
			canvas.drawRect(selection, paint);
		}
	}

	private void prepareBackground() {

		// Dibuja el fondo completo
		screenCanvas
				.drawRect(0, 0,
						availableViewWidth, availableViewHeight,
						backgroundPainter);
		
		// Both bitmaps are decoded from resources on every repaint.
		Bitmap vdfLogoBg = BitmapFactory.decodeResource(getResources(), R.drawable.vodafone_logo_bg);
		int vdfLogoW = vdfLogoBg.getWidth();
		int vdfLogoH = vdfLogoBg.getHeight();
		
		// The first cell starts at x = 0, so its right edge equals the column width. This needs
		// dayCells, which repaint builds before calling here.
		float dayCellWidth = dayCells.get(dayCells.firstKey()).right;
		float logoPaintableAreaX = 0;
		float logoPaintableAreaY = GRID_TOP;
		// The logo is centred over the five weekday columns and vertically over the area from
		// GRID_TOP to the bottom. With a 700 px view, GRID_TOP 100 and a 200 px logo, it lands at
		// y = 100 + (700 - 200 - 100) / 2 = 300.
		float logoPaintableAreaW = dayCellWidth * 5;
		float logoPaintableAreaH = availableViewHeight;
		
		screenCanvas.drawBitmap(vdfLogoBg, logoPaintableAreaX + (logoPaintableAreaW - vdfLogoW)/2, logoPaintableAreaY + (logoPaintableAreaH - vdfLogoH - GRID_TOP)/2, new Paint());

		Bitmap vdfTitleBg = BitmapFactory.decodeResource(getResources(), R.drawable.vodafone_title_trans_bg);
		// The second bitmap is stretched to fill the last two columns, the Saturday and Sunday
		// ones, from GRID_TOP to the bottom.
		RectF titleArea = new RectF(logoPaintableAreaW, logoPaintableAreaY, availableViewWidth, logoPaintableAreaH);
		screenCanvas.drawBitmap(vdfTitleBg, null, titleArea, new Paint());
		
	}

	private void prepareMonthHeader() {
		String monthName = getSelectedDate();
		// A fixed sample word is measured instead of the real month name, so the title baseline
		// stays the same for every month.
		String monthSizer = "septiembre";
		Rect monthNameRect = new Rect();
		monthTitleFgPainter.getTextBounds(monthSizer, 0, monthSizer.length(),
				monthNameRect);
		float monthNameHeight = monthNameRect.height();

		RectF headerRect = new RectF(0, 0, availableViewWidth,
				MONTH_TITLE_HEIGHT);
		screenCanvas.drawRect(headerRect, monthTitleBgPainter);

		// Places the baseline so the sample's height is vertically centred in the title band,
		// lifted by the font descent, 10 px from the left.
		screenCanvas.drawText(monthName, 10, MONTH_TITLE_HEIGHT
				- (MONTH_TITLE_HEIGHT - monthNameHeight) / 2
				- monthTitleFgPainter.descent(), monthTitleFgPainter);

	}

	private void prepareMonthWeekDaysHeader() {

		// Vertical gradient from the dark to the light colour across the weekday-name band only;
		// CLAMP keeps both ends solid.
		Shader shader = new LinearGradient(0, MONTH_TITLE_HEIGHT, 0,
				MONTH_TITLE_HEIGHT + MONTH_DAYS_TITLE_HEIGHT,
				MONTH_WEEK_DAYS_DARK_BG_COLOR, MONTH_WEEK_DAYS_LIGHT_BG_COLOR,
				Shader.TileMode.CLAMP);
		Paint paint = new Paint();
		paint.setShader(shader);

		screenCanvas.drawRect(
				0,
				MONTH_TITLE_HEIGHT, availableViewWidth,
				MONTH_TITLE_HEIGHT + MONTH_DAYS_TITLE_HEIGHT, paint);

		// The first name's height is used for every name, so all names share one baseline.
		String dayName = getWeekDayNames()[0];
		Rect dayNameRect = new Rect();
		monthWeekDaysFgPainter.getTextBounds(dayName, 0, dayName.length(),
				dayNameRect);
		float dayNameHeight = dayNameRect.height();

		// Column 0 holds Mondays in this grid, so entry i of the string array labels column i, and
		// the array must hold at least seven names. Each name is centred in its column.
		for (int i = 0; i < 7; i++) {
			dayName = getWeekDayNames()[i];
			float dayNameWidth = monthWeekDaysFgPainter.measureText(dayName);
			screenCanvas.drawText(dayName,
					i * DAY_COLUMN_WIDTH + (DAY_COLUMN_WIDTH - dayNameWidth)/2,
					MONTH_TITLE_HEIGHT + dayNameHeight
							+ (MONTH_DAYS_TITLE_HEIGHT - dayNameHeight) / 2,
					monthWeekDaysFgPainter);
		}
	}

	private void prepareMonthDayNumbersHeader() {

	}

	private void prepareMonthDaysGrid() {

		// Draws eight vertical lines, including both outer edges, starting below the title band so
		// they also divide the weekday names. Each is a light line with a dark one 1 px to its
		// right.
		for (int i = 0; i < WEEK_DAYS + 1; i++) {
			screenCanvas.drawLine(i * DAY_COLUMN_WIDTH,
					MONTH_TITLE_HEIGHT, i * DAY_COLUMN_WIDTH,
					availableViewHeight, gridLightPainter);
			screenCanvas.drawLine(i * DAY_COLUMN_WIDTH + 1,
					MONTH_TITLE_HEIGHT, i * DAY_COLUMN_WIDTH + 1,
					availableViewHeight, gridDarkPainter);
		}
		
		float calendarWidth = DAY_COLUMN_WIDTH * WEEK_DAYS;
		for (int i = 0; i < NUMBER_OF_WEEKS + 1; i++) {
			screenCanvas.drawLine(0,
					GRID_TOP + i * WEEK_ROW_HEIGHT,
					calendarWidth,
					GRID_TOP + i * WEEK_ROW_HEIGHT, gridLightPainter);
			screenCanvas.drawLine(0,
					GRID_TOP + i * WEEK_ROW_HEIGHT + 1,
					calendarWidth,
					GRID_TOP + i * WEEK_ROW_HEIGHT + 1, gridDarkPainter);
		}


	}

	private void prepareCellDays() {

		// Weekend cells always get the weekend fill, even outside the displayed month. Weekday
		// cells of the displayed month and year are nearly opaque white, and other weekdays are
		// more transparent.
		Set<Date> dates = new TreeSet<Date>(dayCells.keySet());
		for (Date d : dates) {

			Calendar tmp = Calendar.getInstance();
			tmp.setTime(d);
			RectF cellBounds = dayCells.get(d);
			if (tmp.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
					|| tmp.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
				screenCanvas.drawRect(cellBounds.left, cellBounds.top,
						cellBounds.right, cellBounds.bottom, weekendBgPainter);
			} else {
				if (calendar.get(Calendar.MONTH) == tmp.get(Calendar.MONTH)
						&& calendar.get(Calendar.YEAR) == tmp
								.get(Calendar.YEAR)) {
					screenCanvas.drawRect(cellBounds.left, cellBounds.top,
							cellBounds.right, cellBounds.bottom,
							monthDayBgPainter);
				} else {

					screenCanvas.drawRect(cellBounds.left, cellBounds.top,
							cellBounds.right, cellBounds.bottom,
							otherMonthDayBgPainter);
				}
			}
			String dayNumberStr = "" + tmp.get(Calendar.DAY_OF_MONTH);
			Rect txtBounds = new Rect();
			// Both painters have the same text size, so the second call only overwrites txtBounds
			// with the same height.
			monthDayNumbersEnabledFgPainter.getTextBounds(dayNumberStr, 0,
					dayNumberStr.length(), txtBounds);
			monthDayNumbersDisabledFgPainter.getTextBounds(dayNumberStr, 0,
					dayNumberStr.length(), txtBounds);

			Paint selectedPainter = monthDayNumbersEnabledFgPainter;
			// Days from another month use the disabled painter; only the month field is compared
			// here.
			if (calendar.get(Calendar.MONTH) != tmp.get(Calendar.MONTH)) {
				selectedPainter = monthDayNumbersDisabledFgPainter;
			}
			int plusTopMargin = 0;
			// Today is matched on date, month and year in the default time zone. It gets the
			// larger today painter, shifted 2 px down.
			Calendar now = Calendar.getInstance();
			if (now.get(Calendar.DATE) == tmp.get(Calendar.DATE)
					&& now.get(Calendar.MONTH) == tmp.get(Calendar.MONTH)
					&& now.get(Calendar.YEAR) == tmp.get(Calendar.YEAR)) {
				selectedPainter = todayFgPainter;
				plusTopMargin = 2;
			}
			// Baseline example: with a 25 px day-number band and 14 px tall digits, the number
			// sits 19.5 px below the cell top and 5 px in from the left edge.
			screenCanvas.drawText(dayNumberStr, cellBounds.left + 5,
					cellBounds.top
							+ (MONTH_DAY_HEADER_HEIGHT + txtBounds.height())
							/ 2 + plusTopMargin, selectedPainter);
		}
	}

	private void prepareCellEvents() {

		// Carries bars that run past their start day into later cells. The key is the event end
		// time in milliseconds and the value is the row the bar took in its start cell, so later
		// cells skip that row. Entries that end before the current day ends are dropped.
		TreeMap<Long, Integer> severalDaysEvents = new TreeMap<Long, Integer>();

		// Pixels per hour of a day cell; a 96 px column gives 4 px per hour.
		float dayWidthPercentaje = DAY_COLUMN_WIDTH / 24;
		Set<Date> dates = new TreeSet<Date>(dayCells.keySet());
		for (Date date : dates) {

			// These per-cell flags are reset here and set after the rows are drawn. They decide
			// which type markers appear at the cell's top right.
			areInvitationConferences = false;
			areOwnConferences = false;

			// Lists only events that start on this day. An event that started earlier shows here
			// only through the bar carried from its start cell.
			List<CalendarEvent> evts = getCalendarEvents(date);
			RectF dayBounds = dayCells.get(date);
			float left = dayBounds.left;
			float top = dayBounds.top;

			int breaks = 0;
			int actualRow = 0;

			// A day without events still expires carried entries that end before this day ends.
			if (evts.size() == 0 && !severalDaysEvents.isEmpty()) {
				List<Long> evtsToDelete = new ArrayList<Long>();
				for (Long inUseDateEvt : severalDaysEvents.keySet()) {
					Calendar tmp = Calendar.getInstance();
					tmp.setTime(date);

					tmp.set(Calendar.HOUR_OF_DAY, 23);
					tmp.set(Calendar.MINUTE, 59);
					tmp.set(Calendar.SECOND, 59);
					tmp.set(Calendar.MILLISECOND, 999);
					if (inUseDateEvt < tmp.getTimeInMillis()) {
						evtsToDelete.add(inUseDateEvt);
					}
				}
				for(Long evtEndTime:evtsToDelete) {
					severalDaysEvents.remove(evtEndTime);
				}
			}
			// Rows are filled while shown rows plus reserved rows stay under the limit. Each row
			// skipped for a carried bar increments breaks.
			for (int evtCounter = 0; evtCounter < evts.size()
					&& (actualRow + breaks) < MAX_NUMBER_OF_EVENTS_PER_DAY; evtCounter++, actualRow++) {
				CalendarEvent evt = evts.get(evtCounter);

				if (!severalDaysEvents.isEmpty()) {
					List<Long> evtsToDelete = new ArrayList<Long>();
					for (Long inUseDateEvt : severalDaysEvents.keySet()) {
						Calendar tmp = Calendar.getInstance();
						tmp.setTime(date);

						tmp.set(Calendar.HOUR_OF_DAY, 23);
						tmp.set(Calendar.MINUTE, 59);
						tmp.set(Calendar.SECOND, 59);
						tmp.set(Calendar.MILLISECOND, 999);
						if (inUseDateEvt < tmp.getTimeInMillis()) {
							evtsToDelete.add(inUseDateEvt);
						}

						// A carried entry whose row equals this event's index pushes this event
						// one row down.
						if (severalDaysEvents.get(inUseDateEvt) == evtCounter) {
							breaks++;
						}
					}
					for(Long evtEndTime:evtsToDelete) {
						// Expired entries are removed only at the day's last event or its third,
						// so until then they keep reserving their row.
						if(evtCounter == evts.size() -1 || evtCounter == 2 ) {
							severalDaysEvents.remove(evtEndTime);
						}
					}
				}

				String evtTitle = evt.getTitle();

				Calendar tmp = Calendar.getInstance();
				tmp.setTimeInMillis(evt.getStartTime());
				int startWeek = tmp.get(Calendar.WEEK_OF_YEAR);

				int evtStartHour = tmp.get(Calendar.HOUR_OF_DAY);
				int evtStartDayOfYear = tmp.get(Calendar.DAY_OF_YEAR);
				// The bar starts at the event's hour within the cell; minutes are ignored.
				float startEventLine = left + evtStartHour
						* dayWidthPercentaje;
				// Counts whole hours, truncated: 90 minutes is 1 hour and anything under an hour
				// is 0, which the 1 px minimum below still shows.
				long evtDuration = (evt.getEndTime() - evt.getStartTime()) / 3600000;

				float eventLength = evtDuration * dayWidthPercentaje;
				if (eventLength < 1)
					eventLength = 1;

				float endEventLine = startEventLine + eventLength;

				if (endEventLine < 1) {
					endEventLine = 1;
				}

				Rect evtTitleBounds = new Rect();
				eventTextPainter.getTextBounds(evtTitle, 0, evtTitle.length(),
						evtTitleBounds);
				float evtTitleHeight = evtTitleBounds.height();

				tmp.setTimeInMillis(evt.getEndTime());
				int evtEndDayOfYear = tmp.get(Calendar.DAY_OF_YEAR);

				float titleWidth = eventTextPainter.measureText(evtTitle);
				// The title may run as wide as the days the event covers by day of year. A
				// negative span, as across a year end, falls back to one column.
				float maxWidth = (evtEndDayOfYear - evtStartDayOfYear + 1)
						* DAY_COLUMN_WIDTH;

				if (maxWidth < DAY_COLUMN_WIDTH) {
					maxWidth = DAY_COLUMN_WIDTH;
				}

				// A bar that runs past the cell's right edge registers its end time and row, so
				// the following cells leave that row free.
				if ((evtStartHour * dayWidthPercentaje + evtDuration
						* dayWidthPercentaje) > DAY_COLUMN_WIDTH) {
					severalDaysEvents.put(new Long(evt.getEndTime()), evtCounter
							+ breaks);
				}

				// Cuts the title one character at a time until it fits or a single character is
				// left.
				while (titleWidth > maxWidth && evtTitle.length() > 1) {
					evtTitle = evtTitle.substring(0, evtTitle.length() - 1);
					titleWidth = eventTextPainter.measureText(evtTitle);
				}

				// Adds 2 px of extra spacing when this row follows a drawn row or a reserved one.
				int breakSpace = 0;
				if (breaks != 0) {
					breakSpace += 2;
				}
				if (actualRow != 0) {
					breakSpace += 2;
				}

				Paint eventLinePainter = ownEventLinePainter;

				if (evt.isInvitation()) {
					eventLinePainter = invitationEventLinePainter;
				}

				// The bar sits 2 px below the title's baseline. On the bitmap it can extend past
				// the cell into the following columns of the same row.
				screenCanvas.drawLine(
						startEventLine,
						top + MONTH_DAY_HEADER_HEIGHT + evtTitleHeight + 2
								+ (evtTitleHeight + 2)
								* (actualRow + breaks + 0) + breakSpace,
						endEventLine,
						top + MONTH_DAY_HEADER_HEIGHT + evtTitleHeight + 2
								+ (evtTitleHeight + 2)
								* (actualRow + breaks + 0) + breakSpace,
						eventLinePainter);
				screenCanvas.drawText(evtTitle, left, top
						+ MONTH_DAY_HEADER_HEIGHT + evtTitleHeight
						+ (evtTitleHeight + 2)
						* (actualRow + breaks + 0) + breakSpace,
						eventTextPainter);

				tmp.setTimeInMillis(evt.getEndTime());
				int endWeek = tmp.get(Calendar.WEEK_OF_YEAR);

				int weeksInUse = 0;
				long oneWeekMore = 1000 * 60 * 60 * 24 * 7;
				// When the end falls in a later week of the year, the bar continues on each
				// following grid row from x = 0. Example: Friday 10:00 to Tuesday 12:00 draws 98
				// hours from the Friday cell, then a 36-hour bar from Monday 00:00 one row lower.
				// When the end's week number is lower, as across a year end, no continuation is
				// drawn.
				while (endWeek > startWeek) {

					Calendar tmp2 = Calendar.getInstance();
					tmp2.setTimeInMillis(evt.getStartTime() + weeksInUse
							* oneWeekMore);
					// Advances day by day to the first Monday after the start plus
					// weeksInUse weeks.
					tmp2.add(Calendar.DAY_OF_YEAR, 1);
					while (tmp2.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
						tmp2.add(Calendar.DAY_OF_YEAR, 1);
					}
					startWeek = tmp2.get(Calendar.WEEK_OF_YEAR);
					evtStartHour = 0;
					tmp2.set(Calendar.HOUR_OF_DAY, 0);
					tmp2.set(Calendar.MINUTE, 0);
					tmp2.set(Calendar.SECOND, 0);
					tmp2.set(Calendar.MILLISECOND, 0);
					startEventLine = 0
							+ evtStartHour
							* dayWidthPercentaje;
					evtDuration = (evt.getEndTime() - tmp2
							.getTimeInMillis()) / 3600000;

					eventLength = evtDuration
							* dayWidthPercentaje;
					if (eventLength < 1)
						eventLength = 1;

					endEventLine = startEventLine + eventLength;

					if (endEventLine < 1) {
						endEventLine = 1;
					}

					screenCanvas.drawLine(
							startEventLine,
							top + MONTH_DAY_HEADER_HEIGHT + evtTitleHeight + 2
									+ (evtTitleHeight + 2)
									* (actualRow + breaks) + WEEK_ROW_HEIGHT
									* (weeksInUse + 1), endEventLine,
							top + MONTH_DAY_HEADER_HEIGHT + evtTitleHeight + 2
									+ (evtTitleHeight + 2)
									* (actualRow + breaks) + WEEK_ROW_HEIGHT
									* (weeksInUse + 1), eventLinePainter);
					// Each pass moves one row further down. The loop ends once the Monday reached
					// falls in the end's week.
					weeksInUse++;

				}
			}

			// Marks hidden events when events plus reserved rows exceed the slots. The 5 px
			// triangle is centred on the cell and lifted 2 px off its bottom edge.
			if ((evts.size() + breaks) > MAX_NUMBER_OF_EVENTS_PER_DAY) {

				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setStrokeWidth(1);
				paint.setColor(MORE_EVENTS_ARROW_COLOR);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setAntiAlias(true);

				PointF point1_draw = new PointF();
				PointF point2_draw = new PointF();
				PointF point3_draw = new PointF();

				point1_draw.x = dayBounds.width() / 2 + dayBounds.left;
				point1_draw.y = dayBounds.bottom;

				// Triángulo que apunta hacia abajo en el borde inferior de la celda
				point2_draw.x = point1_draw.x - 5;
				point2_draw.y = point1_draw.y - 5;
				point3_draw.x = point1_draw.x + 5;
				point3_draw.y = point1_draw.y - 5;

				Path path = new Path();
				path.setFillType(Path.FillType.EVEN_ODD);
				path.moveTo(point1_draw.x, point1_draw.y - 2);
				path.lineTo(point2_draw.x, point2_draw.y - 2);
				path.lineTo(point3_draw.x, point3_draw.y - 2);
				path.lineTo(point1_draw.x, point1_draw.y - 2);
				path.close();

				screenCanvas.drawPath(path, paint);
			}

			// The flags come from every event of the day, including those not drawn because of the
			// row limit.
			for(CalendarEvent event:evts) {
				if(event.isInvitation()) {
					areInvitationConferences = true;
				} else {
					areOwnConferences = true;
				}
			}
			
			// Type markers are 3 px vertical bars inside the day-number band, 6 px in from the
			// right edge. The own-event bar sits 6 px further left when both appear. A 25 px band
			// gives bars from top + 3 to top + 22.
			float topConfType = dayBounds.top + 3;
			float bottomConfType = topConfType + MONTH_DAY_HEADER_HEIGHT -6;
			float x = dayBounds.right -6;
			if(areInvitationConferences) {
				Shader shader = new LinearGradient(0, topConfType, 0,
						bottomConfType,
						INVITATION_EVENT_LINE_COLOR, 0xff98a400,
						Shader.TileMode.CLAMP);
				Paint paint = new Paint();
				paint.setStrokeWidth(3);
				paint.setShader(shader);
				// Bands under 9 px tall use a 2 px inset and a length of the band minus 4 instead.
				if(bottomConfType - topConfType < 3) {
					topConfType = dayBounds.top + 2;
					bottomConfType = topConfType + MONTH_DAY_HEADER_HEIGHT -4;
				}
				screenCanvas.drawLine(x,topConfType,x,bottomConfType,paint);
				x-=6;
			}
			if(areOwnConferences) {
				Shader shader = new LinearGradient(0, topConfType, 0,
						bottomConfType,
						OWN_EVENT_LINE_COLOR, 0xff00a0ba,
						Shader.TileMode.CLAMP);
				Paint paint = new Paint();
				paint.setStrokeWidth(3);
				paint.setShader(shader);
				if(bottomConfType - topConfType < 3) {
					topConfType = dayBounds.top + 2;
					bottomConfType = topConfType + MONTH_DAY_HEADER_HEIGHT -4;
				}
				screenCanvas.drawLine(x,topConfType,x,bottomConfType,paint);
			}
		}

	}

	/**
	 * Scratch state for prepareCellEvents, valid only while one cell is being drawn.
	 */
	boolean areInvitationConferences;
	boolean areOwnConferences;

	/**
	 * Loads the names from resources on every call.
	 */
	private String[] getWeekDayNames() {
		return getContext().getResources().getStringArray(
				R.array.shortweekdaynames);
	}

	/**
	 * Formats the calendar's date with the pattern from resources, in the default locale, for the
	 * title band.
	 */
	private String getSelectedDate() {
		SimpleDateFormat sdf = new SimpleDateFormat(getContext().getResources()
				.getString(R.string.monthdateformat));
		return sdf.format(calendar.getTime());
	}

	/**
	 * Returns a Monday-based index from 0 to 6, used to find the Monday on or before a date. The
	 * initial -1 is replaced for every valid DAY_OF_WEEK.
	 */
	private int translateDayOfWeekPosition(Calendar tmp) {
		
		int translatedDayOfTheWeek = -1;
		
		switch (tmp.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.MONDAY:
			translatedDayOfTheWeek = 0;
			break;
		case Calendar.TUESDAY:
			translatedDayOfTheWeek = 1;
			break;
		case Calendar.WEDNESDAY:
			translatedDayOfTheWeek = 2;
			break;
		case Calendar.THURSDAY:
			translatedDayOfTheWeek = 3;
			break;
		case Calendar.FRIDAY:
			translatedDayOfTheWeek = 4;
			break;
		case Calendar.SATURDAY:
			translatedDayOfTheWeek = 5;
			break;
		case Calendar.SUNDAY:
			translatedDayOfTheWeek = 6;
			break;
		}
		return translatedDayOfTheWeek;
	}

	/**
	 * Matches events on start day, month and year in the default time zone. Returns a new list,
	 * empty when nothing starts that day, and every call scans the whole event list.
	 */
	private List<CalendarEvent> getCalendarEvents(Date date) {

		List<CalendarEvent> allEvents = getCalendarEvents();
		List<CalendarEvent> dateEvents = new ArrayList<CalendarEvent>();

		for (CalendarEvent evt : allEvents) {

			Calendar tmp = Calendar.getInstance();
			tmp.setTimeInMillis(evt.getStartTime());

			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			if (cal.get(Calendar.DAY_OF_MONTH) == tmp
					.get(Calendar.DAY_OF_MONTH)
					&& cal.get(Calendar.MONTH) == tmp.get(Calendar.MONTH)
					&& cal.get(Calendar.YEAR) == tmp.get(Calendar.YEAR)) {
				dateEvents.add(evt);
			}
		}

		return dateEvents;
	}

	/**
	 * It takes coordinates rather than a MotionEvent, so it does not override View.onTouchEvent
	 * and must be called by the owner. It returns the cell's date, or null outside the grid such
	 * as over the headers. RectF.contains includes the left and top edges but excludes the right
	 * and bottom, so a shared edge belongs to the right or lower cell.
	 */
	public Date onTouchEvent(float x, float y) {
		Set<Date> dates = new TreeSet<Date>(dayCells.keySet());
		for (Date date : dates) {
			RectF dayBounds = dayCells.get(date);
			if (dayBounds.contains(x, y)) {
				return date;
			}
		}
		return null;
	}

	/**
	 * Marks the pressed cell and only invalidates, since onDraw overlays the selection on the
	 * cached bitmap.
	 */
	public Date onPushDown(float x, float y) {
		Set<Date> dates = new TreeSet<Date>(dayCells.keySet());
		for (Date date : dates) {
			RectF dayBounds = dayCells.get(date);
			if (dayBounds.contains(x, y)) {
				selectedDate = date;
				invalidate();
				return date;
			}
		}
		return null;
	}

	/**
	 * Clears the highlight and returns the cell under the release point, which may differ from the
	 * pressed one. A release outside the grid returns null and leaves the highlight on.
	 */
	public Date onPushUp(float x, float y) {
		Set<Date> dates = new TreeSet<Date>(dayCells.keySet());
		for (Date date : dates) {
			RectF dayBounds = dayCells.get(date);
			if (dayBounds.contains(x, y)) {
				selectedDate = null;
				invalidate();
				return date;
			}
		}
		return null;
	}
	
	/**
	 * Every release maps to the date action; x and y are not read.
	 */
	public int onPushUpAction(float x, float y) {
		return ON_DATE_ACTION;
	}

	/**
	 * Initializes the first and last visible dates from the first day of the month
	 */
	private void initVisibleDatePeriod() {
		Calendar tmp = Calendar.getInstance();
		tmp.setTime(calendar.getTime());
		tmp.set(Calendar.DAY_OF_MONTH, 1);
		tmp.add(Calendar.DAY_OF_YEAR, - translateDayOfWeekPosition(tmp));
		tmp.set(Calendar.HOUR_OF_DAY, 0);
		tmp.set(Calendar.MINUTE, 0);
		tmp.set(Calendar.SECOND, 0);
		tmp.set(Calendar.MILLISECOND, 0);
		// firstVisibleDate must be set before getNumberOfWeeksOfMonth runs, because that method
		// reads it through getFirstVisibleDate. With the field still null, the two methods would
		// call each other without end.
		firstVisibleDate = tmp.getTime();
		
		// Moves from the first cell's date to the last cell's date, then to the end of that day, as
		// repaint does.
		int visibleDays = 7 * (int)getNumberOfWeeksOfMonth();
		tmp.add(Calendar.DATE, visibleDays - 1);
		tmp.set(Calendar.HOUR_OF_DAY, 23);
		tmp.set(Calendar.MINUTE, 59);
		tmp.set(Calendar.SECOND, 59);
		tmp.set(Calendar.MILLISECOND, 999);
		lastVisibleDate = tmp.getTime();
	}
	
	/**
	 * Counts grid rows as whole weeks from the first visible Monday to the month's last day, plus
	 * one. A 31-day month starting on Wednesday begins the grid two days earlier, so its last day
	 * is 32 days on: 32 / 7 = 4, giving 5 rows. A 30-day month starting on Sunday gives 35 / 7 + 1
	 * = 6.
	 */
	private float getNumberOfWeeksOfMonth() {

		// Works on a clone, so the field keeps its time.
		Date firstVisibleDay = (Date) getFirstVisibleDate().clone();
		firstVisibleDay.setHours(0);
		firstVisibleDay.setMinutes(0);
		firstVisibleDay.setSeconds(0);

		Calendar lastMonthDate = (Calendar) calendar.clone();
		lastMonthDate.set(Calendar.DAY_OF_MONTH, calendar
				.getActualMaximum(Calendar.DATE));
		lastMonthDate.set(Calendar.HOUR_OF_DAY, 12);
		lastMonthDate.set(Calendar.MINUTE, 0);
		lastMonthDate.set(Calendar.SECOND, 0);
		lastMonthDate.set(Calendar.MILLISECOND, 0);

		Date lastMonthDay = lastMonthDate.getTime();

		// A week in milliseconds is 604,800,000, which fits in an int. The int cast drops any
		// partial week.
		int weekDiff = (int) ((lastMonthDay.getTime() - firstVisibleDay
				.getTime()) / (7 * 24 * 3600 * 1000)) + 1;

		return weekDiff;
	}
	
	/**
	 * Fills the visible period lazily on the first request, as happens from the constructor before
	 * any layout.
	 */
	public Date getFirstVisibleDate() {
		if(firstVisibleDate == null)
			initVisibleDatePeriod();
		return firstVisibleDate;
	}
	
	public Date getLastVisibleDate() {
		if(lastVisibleDate == null)
			initVisibleDatePeriod();
		return lastVisibleDate;
	}
}
