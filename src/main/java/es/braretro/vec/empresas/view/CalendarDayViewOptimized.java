/*
 * Draws one calendar day as a scrollable 24-hour agenda grid. On each measure pass it renders the
 * hour rows and event boxes once into an off-screen bitmap three times the view's height. onDraw
 * then copies that bitmap at the current vertical offset, overlays any highlighted free slot or
 * selected event, and paints the date header on top. setCalendar fixes the day bounds used to clip
 * events, and setCalendarEvents sorts the list that the next repaint lays out into columns. The
 * rectangles chosen for events are kept in displayedEvents, so the touch and press methods called
 * by the host can map screen points back to events and drive the highlights drawn in onDraw.
 */
package es.braretro.vec.empresas.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Componente visual que permite la visualización de un día concreto de un calendario.
 */
public class CalendarDayViewOptimized extends View {

	
	/// CONSTANTES /////////////////////////////////////////////////////////////

	/**
	 * Altura de la cabecera con la información del día mostrado.
	 */
	private static float DATE_TITLE_HEIGHT;
	
	/**
	 * Anchura de las celdas con información de la hora del día.
	 */
	private static float TIME_CELL_WIDTH;
	
	/**
	 * Hora por defecto a la que se hace scroll en la apertura del widget.
	 */
	private float STARTTIME = (float)8.5;
	
	/**
	 * Altura de la celda que muestra una hora.
	 */
	private static float TIME_ROW_HEIGHT;
	
	/**
	 * Factor applied to the measured height to size the off-screen bitmap. With 3, a 700 px tall
	 * view gets a 2100 px bitmap, so each hour row is 2100/24 = 87 px and only about a third of
	 * the day is visible at once.
	 */
	private int TIMES_HEIGHT_SCALE = 3;
	
	/**
	 * Altura del titulo de un evento del calendario.
	 */
	private static float EVENT_TITLE_HEIGHT;
	
	/**
	 * Color de fondo de los eventos propios que aún no han sido seleccionados.
	 */
	public static final int OWN_EVENT_BG_COLOR_LIGHT = -16731958;
	
	/**
	 * Color de fondo de los eventos propios que ya han sido seleccionados.
	 */
	private static final int OWN_SELECTED_EVENT_BG_COLOR_LIGHT = -16731958;
	
	/**
	 * Color de fondo de los eventos propios que aún no han sido seleccionados.
	 */
	public static final int OWN_EVENT_BG_COLOR_DARK = -16736070;
	
	/**
	 * Color de fondo de los eventos propios que ya han sido seleccionados.
	 */
	private static final int OWN_SELECTED_EVENT_BG_COLOR_DARK = -16744294;

	/**
	 * Color de texto de los eventos propios.
	 */
	public static final int OWN_EVENT_FG_COLOR1 = Color.WHITE;
	
	/**
	 * Color del fondo de la cabecera de la vista.
	 */
	private static final int DATE_TITLE_BG_COLOR = -592138;
	
	/**
	 * Color del fondo brillante de la cabecera de la vista.
	 */
	private static final int DATE_TITLE_BG_LIGHT_COLOR = 1157627903;
	
	/**
	 * Color de fuente de la cabecera de la vista.
	 */
	private static final int DATE_TITLE_FG_COLOR = -1703936;
	
	/**
	 * Color del fondo de la columna de horas de la maya del calendario.
	 */
	private static final int TIMES_BG_COLOR = -723724;

	/**
	 * Color del fondo de la maya del calendario.
	 */
	private static final int BACKGROUND_COLOR = -723724;
	
	/**
	 * Color del texto de la columna de horas de la maya del calendario.
	 */
	private static final int TIMES_FG_COLOR = -11382190;

	/**
	 * Color brillante de la rejilla de la maya del calendario.
	 */
	private static final int GRID_COLOR_LIGHT = -2236963;
	
	/**
	 * Color apagado de la rejilla de la maya del calendario.
	 */
	private static final int GRID_COLOR_DARK = -2368549;
	
	/**
	 * Color brillante de la media rejilla de la maya del calendario.
	 */
	private static final int DASHED_GRID_COLOR_LIGHT = -1713512995;
	
	/**
	 * Color apagado de la media rejilla de la maya del calendario.
	 */
	private static final int DASHED_GRID_COLOR_DARK = -1713644581;
	
	/**
	 * Color de fondo del espacio sin evento que ha sido seleccionado.
	 */
	private static final int SELECTION_TIMESLOT_COLOR_DARK = -2368549;

	/**
	 * Color de fondo del espacio sin evento que ha sido seleccionado.
	 */
	private static final int SELECTION_TIMESLOT_COLOR_LIGHT = -1315861;
	
	/**
	 * Color de texto de los eventos de invitación.
	 */
	public static final int INVITATION_EVENT_FG_COLOR1 = Color.WHITE;
	
	/**
	 * Color de fondo de los eventos de invitación que aún no han sido seleccionados.
	 */
	public static final int INVITATION_EVENT_BG_COLOR_LIGHT = -5721088;
	
	/**
	 * Color de fondo de los eventos de invitación que aún no han sido seleccionados.
	 */
	public static final int INVITATION_EVENT_BG_COLOR_DARK = -6773760;

	/**
	 * Color de fondo de los eventos de invitación que ya han sido seleccionados.
	 */
	private static final int INVITATION_SELECTED_EVENT_BG_COLOR_LIGHT = -5721088;
	
	/**
	 * Color de fondo de los eventos de invitación que ya han sido seleccionados.
	 */
	private static final int INVITATION_SELECTED_EVENT_BG_COLOR_DARK = -7826432;
	
	/**
	 * Radio de las esquinas de las cajas de evento.
	 */
	private static final float EVENT_BOX_RATIO = 8;
	
	/**
	 * Mínima duración visible de un evento en horas.
	 */
	private static final float MIN_VISIBLE_LENGTH = 30f/60f;
	
	/// ATRIBUTOS //////////////////////////////////////////////////////////////
	
	/**
	 * Mapa de rectangulos que contiene todos los eventos que son pintados en
	 * el calendario. Cada rectángulo define la zona que ocupa el evento que tiene
	 * asociado en el calendario.
	 */
	private HashMap<RectF, CalendarEvent> displayedEvents;
	
	/**
	 * Bitmap que contiene la maya de calendario y todos sus eventos así como
	 * las cabeceras.
	 */
	private Bitmap screenBitmap;
	
	/**
	 * Lienzo donde se dibujan todos los elementos que componen la vista de
	 * agenda.
	 */
	private Canvas screenCanvas;
	
	/**
	 * Contexto gráfico utilizado para dibujar el fondo de la maya del calendario.
	 */
	private Paint backgroundPainter;
	
	/**
	 * Contexto gráfico utilizado para dibujar el fondo de la cabecera.
	 */
	private Paint dateTitleBgPainter;
	
	/**
	 * Contexto gráfico utilizado para dibujar el fondo brillante de la cabeccera.
	 */
	private Paint dateTitleLightBgPainter;
	
	/**
	 * Contexto gráfico utilizado para dibujar el texto de la cabecera.
	 */
	private Paint dateTitleFgPainter;

	/**
	 * Contexto gráfico utilizado para dibujar el fondo de la columna de las
	 * horas de la maya del calendario.
	 */
	private Paint timesBgPainter;
	
	/**
	 * Contexto gráfico utilizado para dibujar el texto de la columna de las
	 * horas de la maya del calendario.
	 */
	private Paint timesFgPainter;
	
	/**
	 * Contexto gráfico utilizado para dibujar la rejilla más brillante de la
	 * maya del calendario.
	 */
	private Paint gridLightPainter;
	
	/**
	 * Contexto gráfico utilizado para dibujar la rejilla más apagada de la
	 * maya del calendario.
	 */
	private Paint gridDarkPainter;
	
	/**
	 * Contexto gráfico utilizado para dibujar la media rejilla más brillante de la
	 * maya del calendario.
	 */
	private Paint halfGridLightPainter;

	/**
	 * Contexto gráfico utilizado para dibujar la media rejilla más apagada de la
	 * maya del calendario.
	 */
	private Paint halfGridDarkPainter;

	/**
	 * Contexto gráfico utilizado para dibujar el texto que se muestra en el interior de una
	 * caja de evento de calendario propio.
	 */
	private Paint ownEventFgPainter;
	
	/**
	 * Contexto gráfico utilizado para dibujar el texto que se muestra en el interior de una
	 * caja de evento de calendario de invitación.
	 */
	private Paint invitationEventFgPainter;

	/**
	 * Lista de todos los eventos del calendario que se pintan en la vista.
	 */
	private List<CalendarEvent> events;
	
	/**
	 * Fecha seleccionada para la visualización en la vista.
	 */
	private Calendar calendar;
	
	/**
	 * Almacena el área seleccionada del componente en el evento de pulsación.
	 */
	private RectF  selectedEventArea;
	
	/**
	 * Almacena la altura del evento pulsado.
	 */
	private float onTouchedY = -1;
	
	/**
	 * Flag que indica si existe un área seleccionada en la vista del calendario.
	 */
	private boolean isTimeSlotSelected;
	
	/**
	 *  Anchura de la vista que se utilizará para dibujar el contenido.
	 */
	private int availableViewWidth;
	
	/**
	 * Altura de la vista que se utilizará para dibujar el contenido.
	 */
	private int availableViewHeight;
	
	/**
	 * Altura por defecto de la vista que se utilizará para dibujar el contenido.
	 */
	private int defaultAvailableViewHeight;

	/**
	 * Translación vertical que se le aplica a la vista de agenda por si se hace scrolling.
	 */
	private float verticalTranslation;
	
	/**
	 * End of the shown day, set by setCalendar to 23:59:59.999 plus 59 seconds, which is
	 * 00:00:58.999 of the next day; events ending after it are stretched past the bottom of the
	 * grid.
	 */
	private long maxTimeInDay ; 
	
	/**
	 * Midnight at the start of the shown day, set by setCalendar; events starting earlier are
	 * drawn from above the top of the grid.
	 */
	private long minTimeInDay;
	
	/**
	 * Set during prepareDayEvents when at least one invitation event is drawn, and reset by
	 * setCalendar; prepareDateHeader reads it to draw an indicator bar in the header.
	 */
	private boolean areInvitationConferences;
	
	/**
	 * Same as areInvitationConferences, but for non-invitation events; it controls the second
	 * header indicator bar.
	 */
	private boolean areOwnConferences;
	
	/**
	 * Constructor de clase.
	 * @param context Contexto en el que se encuentra la vista.
	 * @param xmlAttributes Atributos definidos en el fichero XML de declaración.
	 */
	public CalendarDayViewOptimized(Context context, AttributeSet xmlAttributes) {
		
		// Only the paints, the default calendar and the empty collections are created here; the
		// bitmap, canvas, sizes and text sizes exist only after onMeasure, so nothing can be
		// painted before the first measure pass.
		super(context, xmlAttributes);

		// The background is filled without anti-aliasing because it always covers the whole bitmap
		// as one axis-aligned rectangle.
		backgroundPainter = new Paint();
		backgroundPainter.setColor(BACKGROUND_COLOR);
		backgroundPainter.setAntiAlias(false);
		backgroundPainter.setStyle(Paint.Style.FILL);
		
		dateTitleBgPainter = new Paint();
		dateTitleBgPainter.setColor(DATE_TITLE_BG_COLOR);
		dateTitleBgPainter.setAntiAlias(true);
		dateTitleBgPainter.setStyle(Paint.Style.FILL);
		
		// Header and event text paints use fake bold; their text sizes are set later in onMeasure
		// from the measured row heights.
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
		// Dash pattern of 3 px drawn, 2 px gap, used for the half-hour lines so they read lighter
		// than the solid hour lines.
		halfGridLightPainter.setPathEffect(new DashPathEffect(new float[]{3, 2}, 0));
		
		halfGridDarkPainter = new Paint();
		halfGridDarkPainter.setColor(DASHED_GRID_COLOR_DARK);
		halfGridDarkPainter.setAntiAlias(true);
		halfGridDarkPainter.setStyle(Paint.Style.FILL);
		halfGridDarkPainter.setPathEffect(new DashPathEffect(new float[]{3, 2}, 0));
		
		ownEventFgPainter = new Paint(Paint.FAKE_BOLD_TEXT_FLAG);
		ownEventFgPainter.setColor(OWN_EVENT_FG_COLOR1);
		ownEventFgPainter.setAntiAlias(true);
		ownEventFgPainter.setStyle(Paint.Style.FILL);
		
		invitationEventFgPainter = new Paint(Paint.FAKE_BOLD_TEXT_FLAG);
		invitationEventFgPainter.setColor(INVITATION_EVENT_FG_COLOR1);
		invitationEventFgPainter.setAntiAlias(true);
		invitationEventFgPainter.setStyle(Paint.Style.FILL);

		// Defaults to the current date, but minTimeInDay and maxTimeInDay stay 0 until setCalendar
		// is called, so event clipping depends on that call.
		calendar = Calendar.getInstance();
		events = new ArrayList<CalendarEvent>();

		// Keys are the rectangles on the bitmap where each event was drawn; lookups depend on
		// RectF equality by coordinates.
		displayedEvents = new HashMap<RectF, CalendarEvent>();
		
	}
	
	/**
	 * Establece la fecha cuyos eventos se quieren mostrar en la vista.
	 * @param calendar Fecha cuyos eventos se quieren mostrar en la vista de calendario.
	 */
	public void setCalendar(Calendar calendar) {
		// Both header flags are cleared before the repaint below, because prepareDayEvents only
		// ever sets them to true.
		this.areInvitationConferences = false;
		this.areOwnConferences = false;
		this.calendar = calendar;

		//Obtenemos la fecha a las 00.00 para comparar.
		Calendar dayCal = Calendar.getInstance();
		// Works on a copy so the caller's Calendar keeps its time of day; only this.calendar holds
		// the original reference.
		dayCal.setTime(calendar.getTime());
		dayCal.set(Calendar.HOUR_OF_DAY, 0);
		dayCal.set(Calendar.MINUTE, 0);
		dayCal.set(Calendar.SECOND, 0);
		dayCal.set(Calendar.MILLISECOND, 0);
		// Lower clip bound: any event whose start is before this instant is drawn from above row
		// 0.
		minTimeInDay = dayCal.getTimeInMillis();
		
		//Hasta las 23.59+1
		dayCal.set(Calendar.HOUR_OF_DAY, 23);
		dayCal.set(Calendar.MINUTE, 59);
		dayCal.set(Calendar.SECOND, 59);
		dayCal.set(Calendar.MILLISECOND, 999);
		// Upper clip bound. Adding 59000 ms to 23:59:59.999 moves it 59 seconds past the next
		// midnight, so an event ending exactly at midnight is not treated as running past the day.
		maxTimeInDay = dayCal.getTimeInMillis() + 59000;
		
		// screenCanvas is null until onMeasure has run, and onMeasure repaints anyway, so a date
		// set before layout is drawn then.
		if (screenCanvas != null)
			repaint();
		
	}

	/**
	 * Obtiene la fecha mostrada en la vista.
	 * @return Fecha mostrada en la vista.
	 */
	public Calendar getCalendar() {
		return calendar;
	}
	
	/**
	 * Fija los eventos del calendario que se muestran en la vista.
	 * @param events Eventos del calendario que se muestran en la vista.
	 */
	public void setCalendarEvents(List<CalendarEvent> events) {
		
		// The list is kept by reference and sorted in place, so the caller's list is reordered
		// too. No repaint happens here; the new events appear only at the next setCalendar or
		// measure pass.
		this.events = events;
		
		// Orders events by start time, but events whose start falls in the same hour are ordered
		// by end time descending. For example, 9:00–10:00 and 9:45–12:00 share hour 9, so
		// 9:45–12:00 comes first, and longer events in an hour are placed before shorter ones.
		Collections.sort(this.events, new Comparator<CalendarEvent>() {
			
			/* (non-Javadoc)
			 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
			 */
			@Override
			public int compare(CalendarEvent event1, CalendarEvent event2) {
				
				Calendar cal1 = Calendar.getInstance();
				cal1.setTimeInMillis(event1.getStartTime());
				
				Calendar cal2 = Calendar.getInstance();
				cal2.setTimeInMillis(event2.getStartTime());
				
				// Only the date and HOUR_OF_DAY are compared, not minutes, so 9:00 and 9:59 of the
				// same day count as the same hour for this tie-break.
				if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
						&& cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
						&& cal1.get(Calendar.HOUR_OF_DAY) == cal2.get(Calendar.HOUR_OF_DAY)) {
					//El evento 1 y 2 empiezan a la misma hora
					
					//Los ordenamos por duración de evento
					cal1.setTimeInMillis(event2.getEndTime());
					// The end times are swapped between the two calendars, so the compareTo below
					// ranks the later-ending event first.
					cal2.setTimeInMillis(event1.getEndTime());
					
				}
				
				// When hours differ, this compares full start instants, which includes the date as
				// well as the time of day.
				return cal1.compareTo(cal2);
			}
		});
		
	}
	
	/**
	 * Obtiene los eventos que se muestran en la vista de calendario.
	 * @return Eventos que se muestran en la vista de calendario.
	 */
	public List<CalendarEvent> getCalendarEvents() {
		return events;
	}

	/* (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// Both specs are used as exact sizes whatever their mode; the view always reports the full
		// size it is offered.
		this.availableViewWidth = MeasureSpec.getSize(widthMeasureSpec);
		this.availableViewHeight = MeasureSpec.getSize(heightMeasureSpec);
		// Keeps the visible height before scaling; the header height is derived from it, while row
		// heights come from the scaled value.
		this.defaultAvailableViewHeight = this.availableViewHeight;
		setMeasuredDimension(availableViewWidth, availableViewHeight);
		
		// From here on availableViewHeight is the bitmap height, not the view height;
		// onVerticalMove relies on this when it limits scrolling.
		availableViewHeight *= TIMES_HEIGHT_SCALE;		

		//Inicializamos el Bitmap donde se almacena toda la información de la
		//agenda diaria así como del Canvas necesario para dibujar el contenido.
		screenBitmap = Bitmap.createBitmap(availableViewWidth, availableViewHeight, Bitmap.Config.ARGB_8888);
		// A new bitmap and canvas are allocated on every measure pass, and the whole agenda is
		// redrawn into them by the repaint at the end.
		screenCanvas = new Canvas(screenBitmap);
		
		// Integer division happens before the float store: a 700 px view gives 700/14 = 50 px. The
		// field is static, so every instance shares the last measured value.
		DATE_TITLE_HEIGHT = defaultAvailableViewHeight / 14;
		// Also integer division: 2100/24 = 87 px per hour, so 24 rows cover 2088 px and leave a
		// few pixels at the bottom of the bitmap.
		TIME_ROW_HEIGHT = availableViewHeight / 24;

		// Hour labels take half a row minus 3 px; with 87 px rows that is 40.5 px text.
		timesFgPainter.setTextSize(TIME_ROW_HEIGHT/2 - 3);
		Rect timesRect = new Rect();
		// "23:00" is used to measure the label column because all labels share the HH:00 form.
		timesFgPainter.getTextBounds("23:00", 0, 5, timesRect);
		// The label width plus a 6 px margin; all grid lines, event boxes and highlights start at
		// this x.
		TIME_CELL_WIDTH = timesRect.width()+6;
		
		//Inicializamos la altura de título de evento como 1/2 hora.
		EVENT_TITLE_HEIGHT = TIME_ROW_HEIGHT / 2;

		// Starting scroll offset shows 8.5 hours in, pushed down by the header height. With 87 px
		// rows and a 50 px header: -87*8.5 + 50 = -689.5.
		verticalTranslation = -TIME_ROW_HEIGHT * STARTTIME + DATE_TITLE_HEIGHT;
		
		// Header text uses 70% of the header height, and event text uses half of
		// EVENT_TITLE_HEIGHT, which is a quarter of an hour row.
		dateTitleFgPainter.setTextSize((float)DATE_TITLE_HEIGHT*0.7f);	
		ownEventFgPainter.setTextSize(EVENT_TITLE_HEIGHT/2);
		invitationEventFgPainter.setTextSize(EVENT_TITLE_HEIGHT/2);
		// All sizes must be set before this call, because the bitmap drawing reads them.
		repaint();

	}

	/**
	 * Repinta el contenido de la vista de agenda.
	 */
	private void repaint() {
		// The order matters: background first, then grid and labels over it, then event boxes on
		// top. invalidate only asks for onDraw, which copies the finished bitmap.
		prepareBackground();
		prepareDayHoursRows();
		prepareDayEvents();
		invalidate();
	}

	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	public void onDraw(Canvas canvas) {
		
		// Everything drawn until the matching translate back is offset below the header.
		canvas.translate(0, DATE_TITLE_HEIGHT);
		// The bitmap is drawn at the scroll offset, so the bitmap row at y appears at screen y +
		// DATE_TITLE_HEIGHT + verticalTranslation; touch methods invert this mapping.
		canvas.drawBitmap(screenBitmap, 0, verticalTranslation, new Paint());
		
		//Pintamos el "TimeSlot" seleccionado.
		if (isTimeSlotSelected) {
			onDrawTimeSlotSelected(canvas);
		}
		
		//Pintamos el evento seleccionado.
		if (selectedEventArea != null) {
			onDrawEventSelected(canvas);
		}
		
		// Undoes the header offset so the header is drawn at y = 0, over whatever scrolled content
		// lies beneath it.
		canvas.translate(0, -DATE_TITLE_HEIGHT);
		// Drawn last and straight onto the view canvas, so the header stays fixed while the grid
		// scrolls.
		prepareDateHeader(canvas);
	}
	
	/**
	 * Pinta la cabecera de la agenda.
	 * @param screenCanvas Lienzo donde pintar la cabecera de la agenda.
	 */
	private void prepareDateHeader(Canvas screenCanvas) {
		
		//Obtenemos la cadena con la fecha.
		String monthName = getSelectedDate();
		
		//Obtenemos el rectángulo que contiene el texto escrito.
		String monthSizer = "septiembre";
		Rect monthNameRect = new Rect();
		// Measures a fixed sample word instead of the current date, so the vertical position of
		// the text does not shift from day to day.
		dateTitleFgPainter.getTextBounds(monthSizer, 0, monthSizer.length(), monthNameRect);
		float monthNameHeight = monthNameRect.height();
		
		//Pintamos el fondo para la fecha.
		RectF headerRect = new RectF(0,0,availableViewWidth,DATE_TITLE_HEIGHT);
		// The header rectangle spans the full view width, from y 0 to DATE_TITLE_HEIGHT.
		screenCanvas.drawRect(headerRect, dateTitleBgPainter);
		
		//Pintamos el cuadro de texto con la fecha actual.
		screenCanvas.drawText(monthName, 10, DATE_TITLE_HEIGHT-(DATE_TITLE_HEIGHT-monthNameHeight)/2-dateTitleFgPainter.descent(), dateTitleFgPainter);
		
		// Indicator bars run from 5 px below the top to 10 px above the bottom; with a 50 px
		// header that is 5 to 40.
		float top =  5;
		float bottom = headerRect.bottom-10;
		// The first bar sits 6 px from the right edge. When invitation events exist they take this
		// spot, and a bar for own events moves 6 px further left.
		int x = availableViewWidth-6;
		if (areInvitationConferences) {
			Shader shader = new LinearGradient(0, top, 0, bottom,INVITATION_EVENT_BG_COLOR_LIGHT, INVITATION_EVENT_BG_COLOR_DARK, Shader.TileMode.CLAMP);
			Paint paint = new Paint();
			paint.setStrokeWidth(3);
			paint.setShader(shader);
			
			// If the header is too short to leave 3 px between those bounds, the bar switches to a
			// 2 px top inset and a 4 px bottom inset.
			if(bottom-top < 3){
				top = 2;
				bottom = headerRect.bottom-4;
			}
			
			screenCanvas.drawLine(x, top, x, bottom, paint);
			// Shifts the next bar left, so both bars show side by side when the day has both kinds
			// of event.
			x= x-6;
		}
		// top and bottom may already have been adjusted by the invitation branch above; the check
		// is repeated here for when that branch did not run.
		if(areOwnConferences) {
			Shader shader = new LinearGradient(0, top, 0, bottom, OWN_EVENT_BG_COLOR_LIGHT, OWN_EVENT_BG_COLOR_DARK, Shader.TileMode.CLAMP);
	        Paint paint = new Paint();
	        paint.setStrokeWidth(3);
	        paint.setShader(shader);
	        
	        if(bottom-top < 3){
				top = 2;
				bottom = headerRect.bottom-4;
			}
			screenCanvas.drawLine(x, top, x, bottom, paint);
		}
		

	}

	/**
	 * Highlights the whole hour row under the last press on a free slot. It works in view
	 * coordinates already shifted below the header, and it requires onTouchedY to have been set by
	 * onPressDownFreeTimeSlot.
	 */
	private void onDrawTimeSlotSelected(Canvas canvas) {
		
		// Converts the press to an hour index in bitmap space, which assumes verticalTranslation
		// is not positive. For example, (100 + 689.5) / 87 = 9.07, which gives hour 9.
		int timeSlot = (int)((onTouchedY + Math.abs(verticalTranslation)) / TIME_ROW_HEIGHT);
		// Maps the hour row back to screen space: 9 * 87 - 689.5 = 93.5.
		float timeSlotStartY = (timeSlot *TIME_ROW_HEIGHT) + verticalTranslation;
		
		Shader shader = new LinearGradient(0, timeSlotStartY+1 ,0, timeSlotStartY+TIME_ROW_HEIGHT,
				SELECTION_TIMESLOT_COLOR_LIGHT, SELECTION_TIMESLOT_COLOR_DARK, Shader.TileMode.CLAMP);
		Paint paint = new Paint();
        paint.setShader(shader);
        paint.setAntiAlias(true);
		// Starts 1 px below the hour line so the grid line stays visible, and covers from the
		// label column to the right edge.
		canvas.drawRect(TIME_CELL_WIDTH, timeSlotStartY + 1, availableViewWidth, timeSlotStartY+TIME_ROW_HEIGHT, paint);
		
	}

	/**
	 * Pinta el evento seleccionado.
	 */
	private void onDrawEventSelected(Canvas canvas) {

		// selectedEventArea must be a key of displayedEvents here, or event is null and the
		// isInvitation call below throws.
		CalendarEvent event = displayedEvents.get(selectedEventArea);
		// The highlight spans the full grid width, not just the event's column, and is moved by
		// the scroll offset into screen space.
		RectF translatedSelectedEventArea = new RectF(TIME_CELL_WIDTH, selectedEventArea.top + verticalTranslation, availableViewWidth, selectedEventArea.bottom + verticalTranslation);

		//Cambiamos los colores del evento.
		Shader shader;
		Paint eventFgPainter;
		// The gradient runs dark to light, the reverse of the normal box, so the pressed event
		// looks inverted.
		if (event.isInvitation()) {
			shader = new LinearGradient(0, translatedSelectedEventArea.top ,0, translatedSelectedEventArea.bottom, 
					INVITATION_SELECTED_EVENT_BG_COLOR_DARK, INVITATION_SELECTED_EVENT_BG_COLOR_LIGHT, Shader.TileMode.CLAMP);
			eventFgPainter = invitationEventFgPainter;
		} else  {
			shader = new LinearGradient(0, translatedSelectedEventArea.top ,0, translatedSelectedEventArea.bottom, 
					OWN_SELECTED_EVENT_BG_COLOR_DARK, OWN_SELECTED_EVENT_BG_COLOR_LIGHT, Shader.TileMode.CLAMP);
			eventFgPainter = ownEventFgPainter;
		}

		Paint paint = new Paint();
        paint.setShader(shader);
        paint.setAntiAlias(true);
		// Drawn directly on the view canvas, over the bitmap copy, so it disappears at the next
		// onDraw after selectedEventArea is cleared.
		canvas.drawRoundRect(translatedSelectedEventArea, EVENT_BOX_RATIO, EVENT_BOX_RATIO, paint);
		
		//Obtenemos el rectángulo que contiene el texto escrito.
		long st = event.getStartTime();
		long et = event.getEndTime();
		
		Calendar tmp = Calendar.getInstance();
		tmp.setTimeInMillis(st);
		// Hours and minutes are zero-padded to two digits, so 9:05 becomes "09:05".
		float sth = tmp.get(Calendar.HOUR_OF_DAY);
		float stm = tmp.get(Calendar.MINUTE);
		String sHour = ""+(int)sth;
		if (sth < 10) sHour = "0"+sHour;
		String sMin = ""+(int)stm;
		if (stm < 10) sMin = "0"+sMin; 
		
		tmp.setTimeInMillis(et);
		float eth = tmp.get(Calendar.HOUR_OF_DAY);
		float etm = tmp.get(Calendar.MINUTE);
		float ett = eth + (float)etm/60;
		
		String eHour = ""+(int)eth;
		if (eth < 10) eHour = "0"+eHour;
		String eMin = ""+(int)etm;
		if (etm < 10) eMin = "0"+eMin; 
		
		Rect titleBounds = new Rect();
		// Text height is measured on a fixed "00:00" so the vertical centring is the same for
		// every event.
		eventFgPainter.getTextBounds("00:00", 0, 5, titleBounds);
		float  titleTimeHeight = titleBounds.height();
		
		// Unlike the boxes in the bitmap, this text is not ellipsized and starts at the label
		// column edge, so long titles can run past the right edge.
		String titleTime = " "+sHour+":"+sMin+"-"+eHour+":"+eMin;

		//Pintamos la información del evento.
		
		canvas.drawText(titleTime + " : " + event.getTitle(), TIME_CELL_WIDTH, translatedSelectedEventArea.top + EVENT_TITLE_HEIGHT - (EVENT_TITLE_HEIGHT - titleTimeHeight)/2, eventFgPainter);
		
	}
	
	/**
	 * Pinta el fondo de la maya del calendario.
	 */
	private void prepareBackground() {
		// Covers the whole bitmap, including the area later drawn over by the grid, so nothing
		// from a previous repaint shows through.
		screenCanvas.drawRect(0, 0, availableViewWidth, availableViewHeight, backgroundPainter);
	}
	
	/**
	 * Pinta las divisiones de una hora por cada celda del calendario.
	 */
	private void prepareDayHoursRows() {

		// The label column background spans the full bitmap height, so the labels scroll together
		// with the grid.
		this.screenCanvas.drawRect(0,0,TIME_CELL_WIDTH,availableViewHeight,timesBgPainter);
		for (int i = 0; i < (int)24; i++) {
			
			String time= ""+i;
			if (i < 10)
				time = "0"+time;
			time = time + ":00";
			// The baseline sits on the hour line, so each label is drawn just above its own line;
			// the "00:00" label at y 0 falls mostly above the bitmap's top edge.
			this.screenCanvas.drawText(time, 2, i*TIME_ROW_HEIGHT, timesFgPainter);
			
			// Each hour line is two 1 px lines: dark at y + 1 under light at y, which gives an
			// embossed look.
			this.screenCanvas.drawLine(TIME_CELL_WIDTH, (i*TIME_ROW_HEIGHT)+1, availableViewWidth, i*TIME_ROW_HEIGHT+1, gridDarkPainter);
			this.screenCanvas.drawLine(TIME_CELL_WIDTH, i*TIME_ROW_HEIGHT, availableViewWidth, i*TIME_ROW_HEIGHT, gridLightPainter);
			// Half-hour lines use the same light-over-dark pair, but with the dashed paints.
			this.screenCanvas.drawLine(TIME_CELL_WIDTH, (i*TIME_ROW_HEIGHT)+(TIME_ROW_HEIGHT/2)+1, availableViewWidth, i*TIME_ROW_HEIGHT+TIME_ROW_HEIGHT/2+1, halfGridDarkPainter);
			this.screenCanvas.drawLine(TIME_CELL_WIDTH, i*TIME_ROW_HEIGHT+TIME_ROW_HEIGHT/2, availableViewWidth, i*TIME_ROW_HEIGHT+TIME_ROW_HEIGHT/2, halfGridLightPainter);
			
		}
		
	}
	
	/**
	 * Pinta los eventos en la agenda.
	 */
	private void prepareDayEvents() {
		
		// Every box is at least half an hour tall, so very short or zero-length events stay
		// visible and can be touched.
		float MIN_HEIGHT = TIME_ROW_HEIGHT*0.5f;
		// The number of columns is the most concurrent events found in the hour-based layout.
		// Every event column gets the same width: (600 - 60) / 3 = 180 px for a 600 px wide view,
		// a 60 px label column and 3 columns.
		int columns = calculateColumnsRequired(0.5f);
		float eventWidth = (availableViewWidth-TIME_CELL_WIDTH)/columns;
		
		List<RectF> coveredAreas = new ArrayList<RectF>();
		
		//Obtenemos la altura reservada para el título del evento.
		Rect titleBounds = new Rect();
		// Measured once for all boxes, because invitation and own event paints share the same text
		// size.
		ownEventFgPainter.getTextBounds("00:00", 0, 5, titleBounds);
		float  titleTimeHeight = titleBounds.height();
		
		//Borramos cualquier colección de eventos pintados actualmente.
		displayedEvents.clear();
		
		//Recorremos todos los eventos agregados y pintamos en la agenda.
		for (CalendarEvent event : events) {
			
			//Obtenemos los párametros superior e inferior según la hora de inicio.
			long st = event.getStartTime();
			long et = event.getEndTime();

			// Only the time of day is used for placement, so an event on another day lands at its
			// own hour unless the clip checks below move its edges.
			Calendar tmp = Calendar.getInstance();
			tmp.setTimeInMillis(st);
			float sth = tmp.get(Calendar.HOUR_OF_DAY) ;
			float stm = tmp.get(Calendar.MINUTE) ;
			float stt = sth + (float)stm/60;
			String sHour = ""+(int)sth;
			if (sth < 10) sHour = "0"+sHour;
			String sMin = ""+(int)stm;
			if (stm < 10) sMin = "0"+sMin; 
			
			tmp.setTimeInMillis(et);
			float eth = tmp.get(Calendar.HOUR_OF_DAY);
			float etm = tmp.get(Calendar.MINUTE) ;
			float ett = eth + (float)etm/60;
			String eHour = ""+(int)eth;
			if (eth < 10) eHour = "0"+eHour;
			String eMin = ""+(int)etm;
			if (etm < 10) eMin = "0"+eMin; 
			
			// An end time of 00:00 is read as 24:00, the bottom of the grid, instead of the top.
			if (ett == 0)
				ett = 24;
		
			// Hours map straight to bitmap pixels: 9:30 to 10:00 with 87 px rows gives top 826.5
			// and bottom 870.
			float top = stt * TIME_ROW_HEIGHT; 
			float bottom = ett * TIME_ROW_HEIGHT;
			// A box shorter than MIN_HEIGHT is lengthened downward to half an hour.
			if (bottom -top < MIN_HEIGHT)
				bottom = top + MIN_HEIGHT;
			
			//Si el evento no se encuentra dentro del rango temporal del día, se ajusta al tamaño de éste.
			//Para los eventos que empezaron antes del día que mostramos.
			if (st < minTimeInDay) {
				// Events carried over from an earlier day start one title height above the bitmap,
				// so their title falls outside the grid and the box appears to continue from
				// before midnight.
				top = 0 - EVENT_TITLE_HEIGHT;
			}

			//Para los eventos que terminan después de las 00.00.
			if (et > maxTimeInDay) { 
				// Events running past the day end one row beyond the 24th, below the bitmap, so
				// the box reaches the bottom edge.
				bottom = TIME_ROW_HEIGHT*25 + 1;
				
			}
			
			//Obetenemos las dimensiones del nuevo cuadro evento a insertar.
			int column = 0;
			// First guess at a column: for each box already placed that covers the candidate
			// column's top-left point or overlaps its span, the candidate moves one column right.
			// The areas are checked once each, in insertion order.
			for (RectF rect : coveredAreas) {
				if (rect.contains(TIME_CELL_WIDTH+column*eventWidth, top+0.1f) ||
						rect.intersects(TIME_CELL_WIDTH+column*eventWidth, top, TIME_CELL_WIDTH+column*eventWidth+eventWidth, bottom)) {					
						column++;
				}
			}
			// The candidate may still overlap an area that was checked before the column last
			// moved; the loop below settles that.
			RectF eventRect = new RectF(TIME_CELL_WIDTH+column*eventWidth, top, TIME_CELL_WIDTH+eventWidth+column*eventWidth, bottom);


			//comprobamos que este rectángulo en concreto no entra en conflicto con ninguno de los ya anotados.
			//y si lo hace dexplazamos 1 columna.
			DebugLogger.getInstance().debug(getClass(), "prepareDayEvents()", "Default: " + event.getTitle() + " ["+ eventRect + "]");

			// Moves the box one column right each time it overlaps any placed box, and rescans all
			// of them until a full pass finds none. After this, no two placed boxes intersect, so
			// no two map keys are equal and no event replaces another.
			boolean isCorrectlyPositioned=false;
			while(!isCorrectlyPositioned){
				boolean recalculated = false;
				for (RectF rect : coveredAreas){
					if (RectF.intersects(eventRect, rect)){
						
						// Shifting can push the box past the last column and off the right edge of
						// the view.
						eventRect.left = eventRect.left+eventWidth;
						eventRect.right = eventRect.right + eventWidth;
						recalculated = true;
						break;
					}
				}
				
				if(!recalculated)
					isCorrectlyPositioned = true;
				else
					isCorrectlyPositioned=false;
			}
			

			
			DebugLogger.getInstance().debug(getClass(), "prepareDayEvents()", "Adding to displayedEvents: " + event.getTitle() + " ["+ eventRect + "] -> event: "+ event);
			
			// Both the overlap list and the map keep the same RectF instance, so the widening step
			// below changes both.
			coveredAreas.add(eventRect);
			displayedEvents.put(eventRect, event);

		}

		//Recorremos la lista de eventos a mostrar, para ampliar su anchura al espacio libre.	
		Set<RectF> evtsRects = displayedEvents.keySet();
		
		// Widening pass: each box first tries to span from its left edge across all columns, then
		// gives up one column at a time from the right until it overlaps no other box.
		for (RectF eventRect : evtsRects) {
			// The 0.001 px keeps the right edge strictly left of the next column's start. For
			// example, left 60 and 3 columns of 180 px gives a right edge of 599.999; if column 1
			// is taken it shrinks to 419.999, then 239.999, one column wide.
			RectF tmp = new RectF(eventRect.left, eventRect.top, eventRect.left + (eventWidth * columns)-0.001f, eventRect.bottom );
			boolean intersects = true;
			while(intersects){
				intersects = false;
				for(RectF rect: evtsRects){
					if(rect != eventRect){
						if (RectF.intersects(tmp, rect)){
							// The check repeats against every box after each shrink, and stops
							// once the trial span clears them all.
							tmp.right = tmp.right - eventWidth;
							intersects = true;
							break;
						}
					}
				}
				
			}
			
			// The right edge is also capped at the view width, for boxes whose left edge lies past
			// the first column.
			eventRect.right = (tmp.right<availableViewWidth)?tmp.right:availableViewWidth;
			DebugLogger.getInstance().debug(getClass(), "prepareDayEvents()", "Width optimized: ["+ eventRect +"]");
		}
		// The widened rectangles are the map's keys, so the map is rebuilt with their new hashes.
		displayedEvents = new HashMap<RectF, CalendarEvent>(displayedEvents);
		
		//Pintamos las luces de los eventos.
		int column = 0;
		// Second pass that actually paints: boxes are drawn in the map's key order, not in event
		// order, so the alternating colours below follow that order.
		for (RectF eventRect : evtsRects) {
			
			
			DebugLogger.getInstance().debug(getClass(), "prepareDayEvents()", "Getting from displayedEvents:  ["+ eventRect +"]");
			CalendarEvent event = displayedEvents.get(eventRect);
			DebugLogger.getInstance().debug(getClass(), "prepareDayEvents()", "Retrieved event:  ["+ eventRect +"] -> event:" + event);
			
			// Rectangles whose lookup returns no event are skipped, with nothing painted and no
			// column count advanced.
			if (event != null) {

				long st = event.getStartTime();
				long et = event.getEndTime();
				
				Calendar tmp = Calendar.getInstance();
				tmp.setTimeInMillis(st);
				float sth = tmp.get(Calendar.HOUR_OF_DAY) ;
				float stm = tmp.get(Calendar.MINUTE) ;
				String sHour = ""+(int)sth;
				if (sth < 10) sHour = "0"+sHour;
				String sMin = ""+(int)stm;
				if (stm < 10) sMin = "0"+sMin; 

				tmp.setTimeInMillis(et);
				float eth = tmp.get(Calendar.HOUR_OF_DAY) ;
				float etm = tmp.get(Calendar.MINUTE) ;
				String eHour = ""+(int)eth;
				if (eth < 10) eHour = "0"+eHour;
				String eMin = ""+(int)etm;
				if (etm < 10) eMin = "0"+eMin; 
				
				String titleTime = " "+sHour+":"+sMin+"-"+eHour+":"+eMin;
				
				//Cambiamos la paleta de colores dependiendo de si es un evento propio o de invitación.
				Shader shader;
				Paint eventFgPainter;
				if (event.isInvitation()) {
					DebugLogger.getInstance().debug(getClass(), "prepareDayEvents()", "Invitation: " + event.getTitle() + " ["+ eventRect + "]");
					// This and the own-event flag below feed the header bars; they are set only
					// for events that are actually painted.
					areInvitationConferences = true;
					shader = new LinearGradient(0, eventRect.top,0, eventRect.bottom, INVITATION_EVENT_BG_COLOR_LIGHT , INVITATION_EVENT_BG_COLOR_DARK, Shader.TileMode.CLAMP);
					// Every second painted box uses a gradient with a different dark end, so boxes
					// drawn one after another are easier to tell apart.
					if(column%2 != 0)
						shader = new LinearGradient(0, eventRect.top,0, eventRect.bottom, INVITATION_EVENT_BG_COLOR_LIGHT , -8089856, Shader.TileMode.CLAMP);
					eventFgPainter = invitationEventFgPainter;
				} else  {
					DebugLogger.getInstance().debug(getClass(), "prepareDayEvents()", "Conference: " + event.getTitle() + " ["+ eventRect + "]");
					areOwnConferences = true;
					shader = new LinearGradient(0, eventRect.top,0, eventRect.bottom, OWN_EVENT_BG_COLOR_LIGHT, OWN_EVENT_BG_COLOR_DARK, Shader.TileMode.CLAMP);
					if(column%2 != 0)
						shader = new LinearGradient(0, eventRect.top,0, eventRect.bottom, OWN_EVENT_BG_COLOR_LIGHT, -16740182 , Shader.TileMode.CLAMP);
					eventFgPainter = ownEventFgPainter;
				}
				
				Paint paint = new Paint();
				paint.setShader(shader);
				paint.setAntiAlias(true);
				// Rounded boxes are drawn into the bitmap, so they scroll with the grid and are
				// not redrawn on each frame.
				screenCanvas.drawRoundRect(eventRect, EVENT_BOX_RATIO, EVENT_BOX_RATIO, paint);
		
				coveredAreas.add(eventRect);
				
				//Indexamos el evento a la ubicación en la que se ha pintado, y se añade a la lista de eventos pintados.
				displayedEvents.put(eventRect, event);

				//Pintamos el texto sobre el cuadro de evento.
				String eventInfo = titleTime + " : " +event.getTitle();
				// Times and title are cut with an ellipsis to the box's final width, after
				// widening, so wider boxes show more text.
				CharSequence printableEventInfo = TextUtils.ellipsize(eventInfo, new TextPaint(eventFgPainter), eventRect.right-eventRect.left, TextUtils.TruncateAt.END);

				// The text is centred vertically within the first half hour of the box, using the
				// same formula as the header.
				screenCanvas.drawText(printableEventInfo.toString(), eventRect.left, eventRect.top + EVENT_TITLE_HEIGHT - (EVENT_TITLE_HEIGHT - titleTimeHeight)/2, eventFgPainter);
				// The counter drives the alternating gradient, so it only moves forward when a box
				// is actually painted.
				column++; // importantísimo para que avance el color del gradient en cada iteración.
			}
		}
		
		
	}
	
	/**
	 * Estimates how many columns the day needs. It lays every event out as a unit-wide rectangle,
	 * with x as the column number starting at 1 and y in hours, and returns the highest column
	 * used. For example, 9:00–10:00 gets column 1 and 9:30–11:00 overlaps it and moves to column
	 * 2, so the result is 2. 9:00–10:00 followed by 10:00–11:00 does not overlap, because
	 * RectF.intersects needs strict overlap, so it stays at 1.
	 */
	private int calculateColumnsRequired(float minVisibleLength) {
		
		List<RectF> allEventsAreas = new ArrayList<RectF>();
		
		int totalColumns = 1;
		for (CalendarEvent evt : events) {
			//Obtenemos los párametros superior e inferior según la hora de inicio.
			long st = evt.getStartTime();
			// Clipping to the shown day keeps events carried over from the day before, or running
			// past midnight, from being measured by the time of day on their other date.
			if(st < minTimeInDay)
				st = minTimeInDay;
			long et = evt.getEndTime();
			if(et > maxTimeInDay)
				et = maxTimeInDay;
			
			Calendar tmp = Calendar.getInstance();
			tmp.setTimeInMillis(st);
			float sth = tmp.get(Calendar.HOUR_OF_DAY) ;
			float stm = tmp.get(Calendar.MINUTE) ;
			float stt = sth + (float)stm/60;
			
			tmp.setTimeInMillis(et);
			float eth = tmp.get(Calendar.HOUR_OF_DAY);
			float ett = eth + (float)tmp.get(Calendar.MINUTE)/60;
			
			// An end time of 00:00 is read as 24:00, as in prepareDayEvents.
			if (ett == 0)
				ett = 24;
			// The same minimum length as the drawn boxes, so events that collide on screen also
			// collide here.
			if (ett - stt < minVisibleLength)
				ett = minVisibleLength + stt;
			// x spans column 1 to 2; getFreeColumnForEvent may move it right.
			RectF evtArea = new RectF (1,stt,2,ett);
			
			// Events are checked in list order, so the result depends on setCalendarEvents having
			// sorted them.
			int column = getFreeColumnForEvent (evt.getTitle(), evtArea, allEventsAreas);
			allEventsAreas.add(evtArea);
			
			// totalColumns starts at 1, so an empty list still yields one full-width column and
			// eventWidth never divides by zero.
			if (column > totalColumns)
				totalColumns = column;
			
		}
		
		return totalColumns;
		
	}
	
	/**
	 * Builds hour-axis rectangles for every event other than the given one, each clipped to the
	 * shown day and extended to minVisibleLength, then compares the given event's own rectangle,
	 * built the same way, against each of them.
	 */
	private int calculateEventsConflicts(CalendarEvent event, float minVisibleLength) {
		
		List<RectF> allEventsAreas = new ArrayList<RectF>();
		for (Iterator<CalendarEvent> eventsIterator = events.iterator(); eventsIterator.hasNext();)
		{
			CalendarEvent evt = eventsIterator.next();

			// The identity comparison excludes only this exact object; a different but equal event
			// is still included.
			if (evt != event) {
		
				long st = evt.getStartTime();
				if(st < minTimeInDay)
					st = minTimeInDay;
				long et = evt.getEndTime();
				if(et > maxTimeInDay)
					et = maxTimeInDay;
				
	            Calendar tmp = Calendar.getInstance();
				tmp.setTimeInMillis(st);
				float sth = tmp.get(Calendar.HOUR_OF_DAY) ;
				float stm = tmp.get(Calendar.MINUTE) ;
				float stt = sth + (float)stm/60;
				
				tmp.setTimeInMillis(et);
				float eth = tmp.get(Calendar.HOUR_OF_DAY);
				float ett = eth + (float)tmp.get(Calendar.MINUTE)/60;
				
				if (ett - stt < minVisibleLength)
					ett = minVisibleLength + stt;
				RectF evtArea = new RectF (1,stt,2,ett);
				allEventsAreas.add(evtArea);
			}
		}
		
    	//Obtenemos el evento que se añade.
        long st = event.getStartTime();
        if (st < minTimeInDay)
            st = minTimeInDay;
        long et = event.getEndTime();
        if(et > maxTimeInDay)
        	et = maxTimeInDay;
        
        Calendar tmp = Calendar.getInstance();
    	tmp.setTimeInMillis(st);
        float sth = tmp.get(Calendar.HOUR_OF_DAY) ;
        float stm = tmp.get(Calendar.MINUTE) ;
        float stt = sth + (float)stm/60;

        tmp.setTimeInMillis(et);
        float eth = tmp.get(Calendar.HOUR_OF_DAY) ;
        float ett = eth + (float)tmp.get(Calendar.MINUTE)/60;
			
        if (ett - stt < minVisibleLength)
            ett = minVisibleLength + stt;
        RectF eventArea = new RectF(1,stt,2,ett);

        
        //Buscamos si intersecta con alguno de los ya existentes.
        int conflicts = 0;
    	for (Iterator<RectF> eventsIterator = allEventsAreas.iterator(); eventsIterator.hasNext();)
        {
            RectF rect = eventsIterator.next();

            if (eventArea.intersect(rect))
                conflicts++;
            
        }
    	
    	return conflicts;

	}

	/**
	 * Moves evtArea right by one column for each placed area it intersects, and calls itself again
	 * with the moved rectangle. The rectangle is changed in place, and the recursive call's result
	 * is ignored, so the caller reads the final column from evtArea and from the return value,
	 * which is its left edge as an int.
	 */
	private int getFreeColumnForEvent(String eventName, RectF evtArea, List<RectF> allEventsAreas) {
		
		for (RectF usedArea : allEventsAreas) {
			// Strict overlap on both axes, so events that only touch at the hour boundary share a
			// column.
			if (RectF.intersects(evtArea, usedArea)) {
				evtArea.left = evtArea.left+1;
				evtArea.right++;
				// The recursive call rescans all areas from the start with the moved rectangle;
				// the outer loop then goes on with the areas that remain.
				getFreeColumnForEvent(eventName, evtArea, allEventsAreas);
			}
		}
		
		// Column numbers start at 1 because evtArea starts with left 1.
		return (int)evtArea.left;
	}
	
	/**
	 * Obtiene el objeto evento a partir de su posición en el lienzo.
	 * @param onX Coordenada X donde se encuentra en evento seleccionado.
	 * @param onY Coordenada Y donde se encuentra en evento seleccionado.
	 * @return Objeto evento situado en esa posición, o null si no hay ninguno.
	 */
	public CalendarEvent onTouchCalendarEvent(float onX, float onY) {
		
		CalendarEvent event = null;
		// Removes the header height, as onDraw does, before mapping into bitmap coordinates.
		onY = onY - DATE_TITLE_HEIGHT;
		
		//Buscamos el evento seleccionado por la coordena indicada.
		Set<RectF> displayedAreas = displayedEvents.keySet(); 
		for (RectF evtArea : displayedAreas) {
			
			// Adding the scroll distance gives the bitmap y, which is correct only while
			// verticalTranslation is not positive. The map's iteration order decides the match,
			// but drawn boxes never overlap, so at most one contains the point.
			if (evtArea.contains(onX, onY + Math.abs(verticalTranslation))) {
				
				event = displayedEvents.get(evtArea);
				// Stores the hit as a side effect, so the next onDraw overlays it;
				// onPressUpCalendarEvent clears it again.
				selectedEventArea = evtArea;
				break;
				
			}
			
		}
		
		return event;
		
	}
	
	/**
	 * Indica que ha sido pulsado un evento del calendario. En este caso se pinta.
	 * @param onX Coordenada X donde se ha pulsado sobre el evento.
	 * @param onY Coordenada Y donde se ha pulsado sobre el evento.
	 */
	public void onPressDownCalendarEvent(float onX, float onY) {
		// Only requests a redraw; the selection itself comes from a previous onTouchCalendarEvent
		// call.
		invalidate();		
	}
	
	/**
	 * Se indica que el evento ha dejado de ser pulsado.
	 * @param onX Coordenada X donde se ha pulsado sobre el evento.
	 * @param onY Coordenada Y donde se ha pulsado sobre el evento.
	 */
	public void onPressUpCalendarEvent(float onX, float onY) {
		// Clearing the area removes the overlay at the next onDraw.
		selectedEventArea = null;
		invalidate();
	}
	
	/**
	 * Indica que ha sido tocado un trozo de agenda vacía.
	 * @param onX Coordenada X donde se ha tocado en lienzo.
	 * @param onY Coordenada Y donde se ha tocado en el lienzo.
	 */
	public int onTouchFreeTimeSlot(float onX, float onY) {
		
		int timeSlot = -1;
		// Presses on the header return -1. Otherwise the result is the hour row in bitmap space,
		// not limited to 0–23.
		if (onY > DATE_TITLE_HEIGHT) {
			onY = onY - DATE_TITLE_HEIGHT;
			// For example, y 150 with a 50 px header, offset -689.5 and 87 px rows gives (689.5 +
			// 100) / 87 = 9.07, which is hour 9.
			timeSlot = (int)((Math.abs(verticalTranslation) + onY) / TIME_ROW_HEIGHT);
		} 
		
		return timeSlot;
		
	}
	
	/**
	 * Indica que ha sido pulsado un espacio libre del calendario. En este caso se pinta.
	 * @param onX Coordenada X donde se ha tocado en lienzo.
	 * @param onY Coordenada Y donde se ha tocado en el lienzo.
	 */
	public void onPressDownFreeTimeSlot(float onX, float onY) {

		if (onY > DATE_TITLE_HEIGHT) {
			
			// Stored relative to the area below the header, the same frame onDrawTimeSlotSelected
			// uses. Presses on the header neither set it nor turn the highlight on.
			this.onTouchedY = onY - DATE_TITLE_HEIGHT;
			isTimeSlotSelected = true;
			invalidate();
			
		}
		
	}
	
	/**
	 * Se indica que el evento ha dejado de ser pulsado.
	 * @param onX Coordenada X donde se ha pulsado sobre el trozo de agenda vacía.
	 * @param onY Coordenada Y donde se ha pulsado sobre el trozo de agenda vacía.
	 */
	public void onPressUpFreeTimeSlot(float onX, float onY) {
		// Hides the highlight; onTouchedY keeps its last value until the next press.
		isTimeSlotSelected = false;
		invalidate();
	}
	
	/**
	 * Indica que existe translación vertical del contenido al arrastrar la pantalla.
	 * @param dy Desplazamiento vertical de la translación.
	 * @return 'true' si el desplazamiento se aplico sobre la vista. 'false' en caso contraro.
	 */
	public boolean onVerticalMove(float dy) {
		
		boolean movement = true;
		
		verticalTranslation += dy;
		// Scrolling down past the top stops at 0, where hour 0 sits right at the header's lower
		// edge, and the method reports that it hit the limit.
		if (verticalTranslation > 0) {
			verticalTranslation = 0;
			movement = false;
		}

		// Scrolling up stops when the bitmap's bottom is half a row above the view's bottom. With
		// a 700 px view, a 2100 px bitmap and 87 px rows, the offset cannot go below 700 - 43.5 -
		// 2100 = -1443.5.
		if (verticalTranslation + availableViewHeight < getHeight() - TIME_ROW_HEIGHT/2) {
			verticalTranslation = getHeight() - TIME_ROW_HEIGHT/2 - availableViewHeight;
			movement = false;
		}		
		invalidate();
		
		return movement;
		
	}
	
	/**
	 * Obtiene la altura de una fila que representa una hora.
	 * @return Altura de una fila que representa una hora.
	 */
	public int getTimeSlotHeight() {
		// Truncates the float row height; with the integer divisions in onMeasure it is already a
		// whole number.
		return (int)TIME_ROW_HEIGHT;
	}
	
	/**
	 * Builds the header text: the localized weekday name, a comma, then the date formatted with
	 * the pattern from the app's resources.
	 */
	private String getSelectedDate() {
		
		// The formatter is created on every header draw, and onDraw calls this each frame.
		SimpleDateFormat sdf = new SimpleDateFormat(this.getContext().getResources().getString(R.string.daydateformat));
		String dateStr = sdf.format(this.calendar.getTime());
		
		// Uses the weekday of the stored calendar, the same instance that was formatted above.
		switch (calendar.get(Calendar.DAY_OF_WEEK)) {
        	
            case  Calendar.SUNDAY: 
            	dateStr = this.getContext().getResources().getString(R.string.sunday) + ", " + dateStr;
            	break;
            case  Calendar.MONDAY: 
            	dateStr = this.getContext().getResources().getString(R.string.monday) + ", " + dateStr;
            	break;
            case  Calendar.TUESDAY: 
            	dateStr = this.getContext().getResources().getString(R.string.tuesday) + ", " + dateStr;
            	break;
            case  Calendar.WEDNESDAY: 
            	dateStr = this.getContext().getResources().getString(R.string.wednesday) + ", " + dateStr;
            	break;
            case  Calendar.THURSDAY: 
            	dateStr = this.getContext().getResources().getString(R.string.thursday) + ", " + dateStr;
            	break;
            case  Calendar.FRIDAY: 
            	dateStr = this.getContext().getResources().getString(R.string.friday) + ", " + dateStr;
            	break;
            case  Calendar.SATURDAY: 
            	dateStr = this.getContext().getResources().getString(R.string.saturday) + ", " + dateStr;
            	break;
            // Any weekday value outside the seven constants leaves the header text empty.
            default:
            	dateStr = "";
        }
		
		return dateStr;
		
	}

}
