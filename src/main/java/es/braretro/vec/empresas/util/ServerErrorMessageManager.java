/*
 * Turns server error codes into user-facing messages. One shared instance loads a code-to-message
 * Properties table through the DAO factory when it is first created. Later getInstance calls keep
 * that table and only replace the stored Context. getErrorMessage checks the table first. If it
 * finds nothing, it reflects on R.string for a field named exactly like the code and reads that
 * string resource through the current Context.
 */
package es.braretro.vec.empresas.util;

import android.content.Context;

import es.braretro.vec.empresas.R;
import es.braretro.vec.empresas.dao.AbstractDAOFactory;
import es.braretro.vec.empresas.dao.ErrorMessagesDAO;
import es.braretro.vec.empresas.exception.DAOException;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Properties;

public class ServerErrorMessageManager {

    private static ServerErrorMessageManager singleton;

    public static ServerErrorMessageManager getInstance(Context context){
        if (singleton == null){
            singleton = new ServerErrorMessageManager(context);
        }else{
            // The table is not reloaded here; only the Context changes, so later getString calls
            // use the most recently supplied one.
            singleton.context = context;
        }
        return singleton;
    }

    private Properties serverErrorMessages;
    private Context context;

    /**
     * Constructor.
     *
     * @param context
     *            Application Context.
     */
    private ServerErrorMessageManager(Context context) {
        this.context = context;
        initServerErrorMessages(context.getResources().getConfiguration().locale);
    }

    /**
     * Get the fixed error message associated with a error code.
     *
     * @param errorCode
     *            Error code.
     * @return Error message associated with <code>errorCode</code>.
     */
    public String getErrorMessage(String errorCode) {
        String errorMessage = serverErrorMessages.getProperty(errorCode);

        // An absent or whitespace-only entry triggers the fallback, e.g. code "E01" with no
        // property tries the resource field R.string.E01.
        if (errorMessage == null || errorMessage.trim().length() == 0) {
            Class<?> clazz = R.string.class;
            try {
                Field field = clazz.getDeclaredField(errorCode);
                // The resource id fields are static, so getInt ignores the instance argument and
                // returns the field's int id.
                int resId = field.getInt(clazz.newInstance());
                // Fall back to the string resource named after the error code
                errorMessage = context.getString(resId);
            } catch (NoSuchFieldException e) {
                DebugLogger
                        .getInstance()
                        .error(getClass(), "getErrorMessage()",
                                "NoSuchFieldException - No error message defined for code: " + errorCode);
            } catch (IllegalAccessException e) {
                DebugLogger
                        .getInstance()
                        .error(getClass(), "getErrorMessage()",
                                "IllegalAccessException - No error message defined for code: " + errorCode);
            } catch (InstantiationException e) {
                DebugLogger
                        .getInstance()
                        .error(getClass(), "getErrorMessage()",
                                "InstantiationException- No error message defined for code: " + errorCode);

            }
        }
        // Null when neither the table nor a matching resource gave a message, after one of the
        // errors above has been logged.
        return errorMessage;
    }

    /**
     * Load error messages configuration
     *
     * @param locale
     *            App locale.
     */
    private void initServerErrorMessages(Locale locale) {
        AbstractDAOFactory daoFact = AbstractDAOFactory.getInstance(context);
        ErrorMessagesDAO dao = daoFact.getErrorMessagesDAO();
        try {
            serverErrorMessages = dao.getErrorMessages();
        } catch (DAOException ex) {
            DebugLogger.getInstance().error(getClass(),
                    "initServerErrorMessages()",
                    "Error while retrieving error messages: " + ex.getMessage());
            // An empty table keeps later getProperty calls from failing and sends every lookup to
            // the resource fallback.
            serverErrorMessages = new Properties();
        }
    }
}
