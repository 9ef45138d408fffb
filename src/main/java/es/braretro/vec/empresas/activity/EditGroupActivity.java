package es.braretro.vec.empresas.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import es.braretro.vec.empresas.R;
import es.braretro.vec.empresas.exception.AlreadyExistsException;
import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.facade.PeopleFacade;
import es.braretro.vec.empresas.model.Contact;
import es.braretro.vec.empresas.model.Group;
import es.braretro.vec.empresas.model.Nameable;
import es.braretro.vec.empresas.model.RawContact;
import es.braretro.vec.empresas.util.DebugLogger;
import es.braretro.vec.empresas.util.ImageHelper;
import es.braretro.vec.empresas.util.StringUtil;
import es.braretro.vec.empresas.view.VodafoneProgressDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Clase que gestiona la actividad que edita y borra un grupo.
 * 
 */
public class EditGroupActivity extends AutoConfigurationActivity
{
    /** Constante para el campo id error. */
    private static final int  ON_ID_ERROR                      = 2;

    /** Constante para el campo id nombre de grupo erroneo. */
    private static final int  ON_NAME_ERROR                    = 3;

    /** Campo que mantiene el error de la aplicación. */
    private int               errorCode;

    /** Constante para el campo de seleccionar imagen. */
    private static final int  ON_SELECT_IMAGE_SCREEN           = 3;
    
    /** Constante para el campo de seleccionar imagen de la Galería. */
    private static final int  ON_SELECT_IMAGE_SCREEN_FROM_GALLERY = 4;

    /** Constante para el callback de cuando se añade un contacto. */
    private static final int  ON_ADDED_NEW_CONTACT             = 2;

    /** Constante para el error de validación de los contactos. */
    private static final int  ON_VALIDATION_CONTACTS_ERROR     = 1;

    /** Constante para el error de validación del nombre del grupo. */
    private static final int  ON_VALIDATION_GROUPNAME_ERROR    = 0;

    /** Constante para el error genérico de aplicación. */
    private static final int  ON_GENERIC_ERROR                 = 5;

    /** Constante para la vuelta de borrar un grupo. */
    private static final int  ON_DELETE_ACTION                 = 6;

    /** Campo que mantiene en el nombre del grupo por defecto. */
    private String            defaultGroupName;

    /** Campo de texto con el nombre del grupo. */
    private EditText          groupNameTf;

    /** Campo que mantiene el listado de contactos del grupo. */
    private ContactsListAdapter cla;

    /** Campo que mantiene el grupo seleccionado previamente. */
    private Group             selectedGroup;
    
    /** Campo que indica si se ha cambiado la imagen de grupo */
    private boolean imageHasBeenChanged;

    /**
     * Campo que mantiene el icono del grupo.
     */
    private ImageView          groupIcon;

    /**
     * {@inheritDoc}
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.edit_group_view);

        //Se coloca el texto de la cabecera
        TextView mainTitle = (TextView) findViewById(R.id.mainTitle);
        mainTitle.setText(getString(R.string.group));

        PeopleFacade pFac = new PeopleFacade(this);

        // The counter starts at 1 and only goes up, so the default name is the lowest-numbered
        // "<group> N" that is free.
        int groupNum = 1;
        defaultGroupName = getString(R.string.group) + " " + groupNum;

        //Se comprueba si el nombre de grupo ya esta en uso
        try
        {
            List<Group> groupsList = pFac.getGroups();
            for (int i = 0; i < groupsList.size(); i++)
            {
                // The comparison is exact and case-sensitive. A group named "group 1" does not
                // block "Group 1".
                if (groupsList.get(i).getName().equals(defaultGroupName))
                {
                    //Se vuelve a recorrer la lista desde el principio con el nuevo nombre
                    i = -1;
                    // Setting i to -1 makes the loop restart from the first group with the new
                    // candidate name, so the chosen name matches no existing group in any order.
                    // For example, with groups "Group 2" and "Group 1" listed in that order, the
                    // result is "Group 3".
                    defaultGroupName = getString(R.string.group) + " " + ++groupNum;
                }
            }
        }
        catch (EasyConferenceException e)
        {
            //Silent catch.
        }

        groupNameTf = (EditText) findViewById(R.id.cngnametf);
        groupNameTf.setText(defaultGroupName);

        //Adaptador y listview para obtener los contactos elegidos.
        ArrayList<Nameable> contacts = new ArrayList<Nameable>(0);
        Intent caller = getIntent();
        if (caller != null && caller.getExtras() != null)
        {
            selectedGroup = (Group) caller.getExtras().getSerializable("group");
            if (selectedGroup != null)
            {
                // The group passed in the extras may be out of date, so it is fetched again by id.
                // Its name, contacts and raw contacts then replace the default name and the empty
                // list.
                try
                {
                    //Pedimos los datos del grupo para tenerlos actualizados.
                    selectedGroup = pFac.getGroup(selectedGroup.getId());
                    
                    groupNameTf.setText(selectedGroup.getName());
                    for (Contact c : selectedGroup.getContacts())
                    {
                        // Contacts go in before raw contacts, so the list shows them first.
                        contacts.add(c);
                    }

                    for (RawContact c : selectedGroup.getRawContacts())
                    {
                        contacts.add(c);
                    }
                }
                catch (EasyConferenceException e)
                {
                    DebugLogger.getInstance().error(getClass(), "onCreate()", e.getMessage(), e);
                }
            }
        }
        DebugLogger.getInstance().debug(getClass(), "onCreate()", "Selected contacts: " + contacts.size());

        ListView listView = (ListView) findViewById(R.id.cnglistview);

        // The adapter keeps this same list object. Entries added through the adapter or through
        // its own list are seen by getSelectedContacts, getSelectedRawContacts and contains.
        cla = new ContactsListAdapter(this, R.layout.cng_contacts_list, contacts);
        listView.setAdapter(cla);

        //Listener del boton para añadir gente
        ImageButton addContactButton = (ImageButton) findViewById(R.id.group_people_btn);
        addContactButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent(EditGroupActivity.this, ListGroupsAndContactsActivity.class);
                startActivityForResult(intent, ON_ADDED_NEW_CONTACT);
            }
        });

        //Listener del botón de actualizar grupo
        Button updateBtn = (Button) findViewById(R.id.updateGroupBtn);
        updateBtn.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                if (isValid())
                {
                    onUpdateGroup();
                }
                else
                {
                    if (!isGroupNameValid())
                    {
                        errorCode = R.string.errornoname;
                        showDialog(ON_VALIDATION_GROUPNAME_ERROR);
                    }
                    else
                    {
                        errorCode = R.string.errornocontacts;
                        showDialog(ON_VALIDATION_CONTACTS_ERROR);
                    }
                }
            }
        });
        
        //Listener del botón de borrar grupo
        Button deleteBtn = (Button) findViewById(R.id.deleteGroupBtn);
        deleteBtn.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                showDialog(ON_DELETE_ACTION);
            }
        });
        
        //Los grupos marcados como no borrables y los grupos de sistema no se pueden borrar.
        if (caller.getExtras().get("notRemovable") != null || selectedGroup.isSystemGroup())
        {
            deleteBtn.setEnabled(false);
        }
        
        //Dibujamos si hay una imagen guardada
        groupIcon = (ImageView) findViewById(R.id.group_icon);
        if (selectedGroup != null)
        {
            if (selectedGroup.getImagePath() == null) {
                try
                {
                    selectedGroup.setImagePath(pFac.getGroupImagePath(selectedGroup.getId()));
                }
                catch (EasyConferenceException e)
                {
                    //Si esto falla las imagenes guardadas no se actualizan.
                }
            }
            
            if (selectedGroup.getImagePath() != null) {
                BitmapFactory.Options options= new BitmapFactory.Options();
                // A sample size of 4 decodes at a quarter of the width and height, which is one
                // sixteenth of the pixels. For example, a 2048x1536 photo decodes to 512x384
                // before being scaled to 128x128.
                options.inSampleSize = 4;
                Bitmap groupImage = BitmapFactory.decodeFile(selectedGroup.getImagePath(), options);
                if (groupImage == null) groupImage = BitmapFactory.decodeResource(getResources(), R.drawable.ic_listitem_group_big);
                Bitmap scaledImage = Bitmap.createScaledBitmap(groupImage, 128, 128, true);
                // Each intermediate bitmap is recycled only after the next one has been built from
                // it. Recycling it earlier would leave the next step reading a freed bitmap.
                if (scaledImage != groupImage) groupImage.recycle();
                
                // Orientation is corrected after scaling, so it works on the 128x128 bitmap rather
                // than the full decode.
                Bitmap orientedImage = ImageHelper.getImageVerticalOriented(scaledImage, selectedGroup.getImagePath());
                scaledImage.recycle();
                
                Bitmap roundedImage = ImageHelper.getRoundedCornerBitmapWithBorder(orientedImage, 10);
                orientedImage.recycle();
                
                groupIcon.setImageBitmap(roundedImage);
            }
        }

        //Listener del botón de Cambiar imagen
        Button changeImageBtn = (Button) findViewById(R.id.buttonChangeImageBtn);
        changeImageBtn.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // A picked image is stored on selectedGroup, so picking is refused when there is
                // no group to hold it.
                if ( selectedGroup == null ) {
                    return;
                }
                Intent selImageActivityIntent = new Intent(Intent.ACTION_PICK);
                selImageActivityIntent.setType("image/*");
                // The result comes back in onActivityResult under
                // ON_SELECT_IMAGE_SCREEN_FROM_GALLERY, which resolves the returned Uri to a file
                // path.
                startActivityForResult(selImageActivityIntent, ON_SELECT_IMAGE_SCREEN_FROM_GALLERY);
            }
        });
        
        findViewById(R.id.headerButtons).setVisibility(View.VISIBLE);
        
        ImageButton shortcutBtn = (ImageButton) findViewById(R.id.shortcutButton);
        shortcutBtn.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // The shortcut uses the group's current name and image path, not any unsaved edits
                // in the name field.
                createDesktopShortcut();
                Toast.makeText(EditGroupActivity.this, R.string.shortcutcreated, Toast.LENGTH_LONG).show();
            }
        });
        
        //Se oculta el teclado al entrar en la pantalla.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        //Mostramos el mensaje si la aplicación no está disponible
        showApplicationNotAvailableDialog((ViewGroup) findViewById(R.id.layout_main), !isApplicationAvailable());
    }

    
    /**
     * Método que actualiza un grupo.
     */
    private void onUpdateGroup()
    {
        //Actualizamos el grupo a través de la fachada.
        selectedGroup.setName(groupNameTf.getText().toString());
        // The adapter list is split by type. Contacts go to setContacts and raw contacts to
        // setRawContacts. Any other Nameable in the list goes to neither.
        selectedGroup.setContacts(cla.getSelectedContacts());
        selectedGroup.setRawContacts(cla.getSelectedRawContacts());
        
        /**
         * ProgressDialog para guardar el grupo.
         */
        final VodafoneProgressDialog progessDialog = new VodafoneProgressDialog(EditGroupActivity.this);
        progessDialog.setTitle(getString(R.string.updatinggrouptitle));
        progessDialog.setMessage(getString(R.string.updatinggroup));
        // Cancelling only closes the dialog. The worker thread keeps running and may still finish
        // the activity.
        progessDialog.setCancelable(true);
        progessDialog.show();

        // updateGroup runs off the UI thread. Every dialog change inside it is posted back with
        // runOnUiThread.
        final Thread worker = new Thread(new Runnable()
        {
            public void run()
            {
                PeopleFacade pFac = new PeopleFacade(EditGroupActivity.this);
                try
                {
                    pFac.updateGroup(selectedGroup);

                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            progessDialog.dismiss();
                        }
                    });

                    // The result is set before finish, so the caller receives RESULT_OK and can
                    // reload its groups.
                    EditGroupActivity.this.setResult(RESULT_OK);
                    EditGroupActivity.this.finish();

                }
                catch (AlreadyExistsException e)
                {
                    DebugLogger.getInstance().error(getClass(), "onUpdateGroup()", e.getMessage(), e);

                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            progessDialog.dismiss();
                            // errorCode must be set before showDialog, because onCreateDialog
                            // reads it to pick the message. Both failure kinds share the
                            // ON_ID_ERROR id. The platform builds a dialog only once per id, so
                            // it is removed first and built again with this error's text.
                            errorCode = R.string.errornameused;
                            removeDialog(ON_ID_ERROR);
                            showDialog(ON_ID_ERROR);
                        }
                    });
                }
                catch (EasyConferenceException e)
                {
                    DebugLogger.getInstance().error(getClass(), "onUpdateGroup()", e.getMessage(), e);

                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            progessDialog.dismiss();
                            errorCode = R.string.errornoidgroup;
                            removeDialog(ON_ID_ERROR);
                            showDialog(ON_ID_ERROR);
                        }
                    });
                }

            }
        });
        worker.start();
    }

    /**
     * Define la acción de borrar el grupo seleccionado.
     */
    private void onDeleteGroup()
    {
        PeopleFacade pFac = new PeopleFacade(EditGroupActivity.this);
        try
        {
            // The group is deleted first. The shortcut is removed, and the activity finishes, only
            // if the delete did not throw.
            pFac.deleteGroup(selectedGroup);    
            // Removal is matched by the group name, so it uses selectedGroup while it still holds
            // the name the shortcut was created with.
            removeDesktopShortcut();
            EditGroupActivity.this.setResult(RESULT_OK);
            EditGroupActivity.this.finish();
        }
        catch (EasyConferenceException e)
        {
            DebugLogger.getInstance().error(getClass(), "onDeleteGroup()", e.getMessage(), e);

            // As in onUpdateGroup, errorCode is set before showDialog so onCreateDialog reads the
            // right message.
            errorCode = R.string.errornoidgroup;
            removeDialog(ON_ID_ERROR);
            showDialog(ON_ID_ERROR);
        }
    }

    
    /**
     * Método que obtiene la ruta de una imagen a partir de su Uri
     * @param uri Uri de la imagen
     * @return ruta
     */
    public String getImagePath(Uri uri)
    {
        String s = null;
        
        String[] projection = { MediaStore.Images.Media.DATA };
        // Only the DATA column is requested. When the query gives no cursor, the method returns
        // null and the caller ignores the pick.
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        if( cursor != null){
            int column_index = cursor.getColumnIndexOrThrow( MediaStore.Images.Media.DATA );
            // Only the first row is read; a picked image Uri points at one item.
            cursor.moveToFirst();
            s = cursor.getString(column_index);
        }
        return s ; 
    }

    
    
    /**
     * {@inheritDoc}
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        DebugLogger.getInstance().debug(getClass(), "onActivityResult()",
                "requestCode: " + requestCode + ", resultCode: " + resultCode + ", " + data);
        // Each request code matches the startActivityForResult call that uses it. Unknown codes
        // are ignored.
        switch (requestCode)
        {
        case ON_ADDED_NEW_CONTACT:
            // A cancelled pick, or one that returns no data, leaves the list unchanged.
            if (resultCode == Activity.RESULT_OK && data != null)
            {
                DebugLogger.getInstance().debug(getClass(), "onActivityResult()", "Managing selected contact...");

                //Seleccionaremos el contacto o el grupo.
                Nameable entry = (Nameable) data.getSerializableExtra("es.braretro.android.calendar.activity.ListGroupsAndContactsActivity.Contact");

                if (entry == null)
                {
                    entry = (Nameable) data.getSerializableExtra("es.braretro.android.calendar.activity.ListGroupsAndContactsActivity.RawContact");
                }

                if (entry != null)
                {
                    DebugLogger.getInstance().debug(getClass(), "onActivityResult()",
                            "Adding selected contact: " + entry.getName());

                    // contains compares by phone number, not by object. The same number added as a
                    // Contact and as a RawContact counts as a duplicate.
                    if (!cla.contains(entry))
                    {
                        cla.add(entry);
                        // The adapter is told about the change so the list redraws with the new
                        // row.
                        cla.notifyDataSetChanged();
                    }
                    else
                    {
                        String phoneNumber = null;

                        if (entry instanceof Contact)
                        {
                            phoneNumber = ((Contact) entry).getPhoneNumber();
                        }
                        else
                        {
                            phoneNumber = ((RawContact) entry).getPhoneNumber();
                        }

                        String[] args = new String[]{phoneNumber};
                        // The message template gets the duplicate's phone number as its only
                        // argument.
                        Toast.makeText(this, StringUtil.fill(getString(R.string.entryallreadyexistsingroup), args),
                                Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    Group group = (Group) data.getSerializableExtra("es.braretro.android.calendar.activity.ListGroupsAndContactsActivity.Group");

                    DebugLogger.getInstance().debug(getClass(), "onActivityResult()",
                            "Adding selected group: " + group.getName());

                    if (group != null)
                    {
                        PeopleFacade pFac = new PeopleFacade(this);
                        
                        try
                        {
                            //Pedimos los datos del grupo para tenerlos actualizados.
                            group = pFac.getGroup(group.getId());
                            
                            for (Contact contact : group.getContacts())
                            {
                                //Añadimos todos los contactos del grupo que pueden no estar seleccionados.
                                if (!cla.contains(contact))
                                {
                                    // Adding members one at a time gives a duplicate check against
                                    // entries already in the list and against earlier members of
                                    // this same group.
                                    cla.add(contact);
                                }
                                else
                                {
                                    // Each skipped member shows its own toast, so a group with
                                    // several duplicates shows several messages.
                                    String phoneNumber = contact.getPhoneNumber();
                                    String[] args = new String[]{phoneNumber};
                                    Toast.makeText(this, StringUtil.fill(
                                            getString(R.string.entryallreadyexistsingroup), args),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }

                            for (RawContact contact : group.getRawContacts())
                            {
                                //Añadimos todos los contactos del grupo que pueden no estar seleccionados.
                                if (!cla.contains(contact))
                                {
                                    cla.add(contact);
                                }
                                else
                                {
                                    String phoneNumber = contact.getPhoneNumber();
                                    String[] args = new String[]{phoneNumber};
                                    Toast.makeText(this, StringUtil.fill(
                                            getString(R.string.entryallreadyexistsingroup), args),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        catch (EasyConferenceException e)
                        {
                            DebugLogger.getInstance().error(getClass(), "onActivityResult()", e.getMessage(), e);
                        }
                        
                        // The list is refreshed once after both loops, even if the fetch failed
                        // partway through.
                        cla.notifyDataSetChanged();
                    }
                }
            }
            break;
        case ON_SELECT_IMAGE_SCREEN:
            if (resultCode == Activity.RESULT_OK)
            {
                // This request code is never started from this activity. The path is read from the
                // named extra of the returned intent.
                String imagePath = data.getExtras().getString("es.braretro.android.vec.particulares.activity.SelectImageScreenActivity.selectedImagePath");
                DebugLogger.getInstance().debug(getClass(), "onActivityResult(ON_SELECT_IMAGE_SCREEN)",
                        "Selected image: " + imagePath);

                selectedGroup.setImagePath(imagePath);
                
                BitmapFactory.Options options= new BitmapFactory.Options();
                options.inSampleSize = 4;
                Bitmap groupImage = BitmapFactory.decodeFile(selectedGroup.getImagePath(), options);
                if (groupImage == null) break;
                groupImage = Bitmap.createScaledBitmap(groupImage, 128, 128, true);
                groupImage = ImageHelper.getRoundedCornerBitmapWithBorder(groupImage, 10);
                groupIcon.setImageBitmap(groupImage);

                // The flag records that the icon was replaced in this screen.
                imageHasBeenChanged = true;
            }
            break;
        case ON_SELECT_IMAGE_SCREEN_FROM_GALLERY:
            if (resultCode == Activity.RESULT_OK)
            {
                Uri selectedImageUri = data.getData();
                // The returned Uri is turned into a file path because the bitmap is decoded from a
                // file and the path is stored on the group.
                String imagePath = getImagePath(selectedImageUri);
                
                DebugLogger.getInstance().debug(getClass(), "onActivityResult(ON_SELECT_IMAGE_SCREEN_FROM_GALLERY)",
                        "Selected image: " + imagePath);
                
                // A Uri with no resolvable path leaves the group image unchanged.
                if (imagePath != null) {
                    selectedGroup.setImagePath(imagePath);
                    
                    BitmapFactory.Options options= new BitmapFactory.Options();
                    //Pedimos las imagenes en un tamaño 4 veces menor al real, para reducir el consumo de memoria.
                    options.inSampleSize = 4;
                    
                    //Sobre la imagen inicial hacemos una con la orientación vertical, para asegurarnos que siempre se guarda la 
                    //misma orientación de la foto.
                    Bitmap groupImage = BitmapFactory.decodeFile(selectedGroup.getImagePath(), options);
                    if (groupImage == null) break;
                    Bitmap scaledImage = Bitmap.createScaledBitmap(groupImage, 128, 128, true);
                    if (scaledImage != groupImage) groupImage.recycle();
                    
                    // Orientation is read using the original file path, while it is applied to the
                    // already scaled bitmap.
                    Bitmap orientedImage = ImageHelper.getImageVerticalOriented(scaledImage, imagePath);
                    scaledImage.recycle();
                    
                    Bitmap roundedImage = ImageHelper.getRoundedCornerBitmapWithBorder(orientedImage, 10);
                    orientedImage.recycle();
                    
                    groupIcon.setImageBitmap(roundedImage);
                    
                    imageHasBeenChanged = true;
                }
            }
            break;
        default:
            break;
        }

    }

    /**
     * {@inheritDoc}
     */
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
        case ON_ID_ERROR:
        case ON_NAME_ERROR:
        case ON_VALIDATION_GROUPNAME_ERROR:
        case ON_VALIDATION_CONTACTS_ERROR:
        case ON_GENERIC_ERROR:
            // Every error id shares one builder; the text comes from errorCode at the moment the
            // dialog is first created.
            String errMsg = getString(errorCode);
            dialog = createErrorDialog(errMsg);
            break;
        case ON_DELETE_ACTION:
            //Mostrar cuadro de confirmación de borrado.
            String msg = getString(R.string.deletequestion);
            // The confirmation runs onDeleteGroup only when OK is pressed.
            dialog = createDeleteConfirmDialog(msg);
            break;
        default:
            break;
        }

        return dialog;
    }

    /**
     * Comprueba que el nombre del grupo sea no vacio y haya algún usuario seleccionado.
     * @return si el grupo es válido.
     */
    private boolean isValid()
    {
        // The name is checked first. The update button uses the same order to decide which error
        // to show.
        return isGroupNameValid() && areUsersSelected();
    }
    
    private boolean isGroupNameValid()
    {
        // A name made only of whitespace counts as empty. The name saved is the untrimmed text.
        return groupNameTf.getText().toString() != null && groupNameTf.getText().toString().trim().length() != 0;
    }
    
    private boolean areUsersSelected()
    {
        // One entry of either type is enough. Both getters build new lists, so they are never null
        // here.
        return (cla.getSelectedContacts() != null && cla.getSelectedContacts().size() != 0) || 
                    (cla.getSelectedRawContacts() != null && cla.getSelectedRawContacts().size() != 0);
    }
    
    /**
     * Metodo que muestra un dialogo de eliminar entrada.
     */
    private void showRemoveEntryAlert(final Nameable entry)
    {
        //Creamos y mostramos un dialogo que pregunta si se elimina la entrada del grupo
        String message = getString(R.string.deleteentryfromgroup);
        // The template's single argument is the entry's name.
        message = StringUtil.fill(message, new String[]{entry.getName()});
        //Instanciamos un dialog
        final Dialog alert = new Dialog(this);
        //Quitamos el título por defecto.
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //Creamos el layout y le seteamos el mensaje.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.vf_layout_alert_view, null);
        alert.setContentView(layout);
        //Establecemos el título y el texto del mensaje
        ((TextView) alert.findViewById(R.id.alertTitle)).setText(getString(R.string.alert));
        ((TextView) alert.findViewById(R.id.text)).setText(message);
        //Definimos el comportamiento del botón cancelar
        ((Button) alert.findViewById(R.id.buttonCancel)).setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                //Descartamos el dialog.
                alert.cancel();
            }
        });
        //Definimos el comportamiento del botón aceptar
        ((Button) alert.findViewById(R.id.buttonOk)).setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // The entry is removed from the list shared with getSelectedContacts and
                // getSelectedRawContacts. The group is saved only when the update button is
                // pressed.
                cla.remove(entry);
                cla.notifyDataSetChanged();
                //Descartamos el diálogo
                alert.dismiss();
            }
        });
        //Mostramos el dialog.
        alert.show();
    }
    
    /**
     * Método que crea el dialog para mostrar alertas.
     * @param message mensaje a mostrar.
     * @return el dialogo con el formato definido.
     */
    private Dialog createErrorDialog(String message)
    {
        final Dialog alert = new Dialog(this);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.vf_layout_alert_view, null);
        alert.setContentView(layout);
        ((TextView) alert.findViewById(R.id.alertTitle)).setText(getString(R.string.alert));
        ((TextView) alert.findViewById(R.id.text)).setText(message);
        ((Button) alert.findViewById(R.id.buttonCancel)).setVisibility(Button.GONE);
        ((Button) alert.findViewById(R.id.buttonOk)).setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // The error dialog has only an OK button; it closes the dialog and does nothing
                // else.
                alert.cancel();
            }
        });
        return alert;
    }

    /**
     * Método que crea el dialog para borrar grupos.
     * @param message mensaje a mostrar.
     * @return el dialogo con el formato definido.
     */
    private Dialog createDeleteConfirmDialog(String message)
    {
        final Dialog alert = new Dialog(this);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.vf_layout_alert_view, null);
        alert.setContentView(layout);
        ((TextView) alert.findViewById(R.id.alertTitle)).setText(getString(R.string.alert));
        ((TextView) alert.findViewById(R.id.text)).setText(message);
        ((Button) alert.findViewById(R.id.buttonCancel)).setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                alert.cancel();
            }
        });
        ((Button) alert.findViewById(R.id.buttonOk)).setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // The dialog is closed before deleting, so a failure dialog from onDeleteGroup is
                // not shown under it.
                alert.dismiss();
                onDeleteGroup();
            }
        });
        return alert;
    }

    /**
     * Adaptador de la lista de contactos.
     */
    class ContactsListAdapter extends ArrayAdapter<Nameable>
    {
        /**
         * Campo que mantiene la lista de entradas.
         */
        private List<Nameable> contacts;

        /**
         * Campo para mantener el contexto.
         */
        private Context        context;

        /**
         * Constructor.
         * @param context Contexto.
         * @param textViewResourceId Recurso de texto.
         * @param contacts Lista de contactos.
         */
        public ContactsListAdapter(Context context, int textViewResourceId, List<Nameable> contacts)
        {
            super(context, textViewResourceId, contacts);
            // The list reference is kept so the selection getters and contains read exactly what
            // the adapter shows.
            this.contacts = contacts;

            this.context = context;
        }

        /**
         * {@inheritDoc}
         */
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            DebugLogger.getInstance().debug(getClass(), "onActivityResult()", "Painting position: " + position);
            View v = convertView;
            // Recycled rows are reused. Every field is set again below for the new position,
            // except the photo, which arrives later.
            if (v == null)
            {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.vf_component_basic_double_line_button_layout, null);
            }
            final Nameable contact = contacts.get(position);

            if (contact != null)
            {
                DebugLogger.getInstance()
                        .debug(getClass(), "onActivityResult()", "Painting contact: " + contact.getName());
    
                TextView tvcn = (TextView) v.findViewById(R.id.contact_name);
                TextView tvci = (TextView) v.findViewById(R.id.contact_data);
                //Modificamos el icono del listview
                ImageView iv = (ImageView) v.findViewById(R.id.lgc_user_icon);
                iv.setTag(Integer.valueOf(position));
                // Contacts and raw contacts get the user icon; any other Nameable gets the group
                // icon. This placeholder stays until a photo loads.
                if (contact instanceof Contact || contact instanceof RawContact)
                {
                    iv.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_listitem_user_big));
                }
                else
                {
                    iv.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_listitem_group_big));
                }
                
                if (tvcn != null && tvci != null)
                {
                    if (contact instanceof Contact)
                    {
                        final Contact c = (Contact) contacts.get(position);
                        tvcn.setText(c.getName());
                        tvci.setText(c.getPhoneNumber());
                        
                        // The target size is read on the UI thread and captured for the background
                        // task.
                        final Rect iconRect = ImageHelper.getDrawableBounds(context, R.drawable.ic_listitem_user_big);
    
                        class ImageHolder
                        {
                            ImageView imageView;
                            int position;
                        }
    
                        AsyncTask<ImageHolder, Void, Bitmap> imageLoaderTask = new AsyncTask<ImageHolder, Void, Bitmap>()
                        {
                            ImageHolder imageHolder;
    
                            @Override
                            protected Bitmap doInBackground(ImageHolder... params)
                            {
                                Bitmap contactImage = null;
                                imageHolder = params[0];
    
                                BitmapFactory.Options bfo = new BitmapFactory.Options();
                                bfo.inSampleSize = 4;
                                bfo.outWidth = 254;
                                bfo.outHeight = 254;
    
                                PeopleFacade pFac = new PeopleFacade(EditGroupActivity.this);
                                // The contact id is parsed as a long. A non-numeric id throws
                                // NumberFormatException inside the task.
                                contactImage = pFac.getContactPhoto(getContentResolver(), Long.parseLong(c.getId()));
    
                                if (contactImage != null)
                                {
                                    // 64x64 is the fallback when the drawable reports no width or
                                    // height. Each dimension is replaced separately when its bound
                                    // is positive.
                                    int imageWidth = 64;
                                    int imageHeight = 64;
                                    if (iconRect.width() > 0)
                                    {
                                        imageWidth = iconRect.width();
                                    }
                                    if (iconRect.height() > 0)
                                    {
                                        imageHeight = iconRect.height();
                                    }
    
                                    Bitmap scaledContactImage = Bitmap.createScaledBitmap(contactImage, imageWidth, imageHeight, true);
                                    // The original photo is recycled only after the scaled copy
                                    // exists.
                                    if (scaledContactImage != contactImage) contactImage.recycle();
    
                                    contactImage = ImageHelper.getRoundedCornerBitmapWithBorder(scaledContactImage,
                                            10);
                                    // The scaled bitmap is recycled only after the rounded copy
                                    // has been made from it.
                                    scaledContactImage.recycle(); // Destroy previous
                                    // bitmap
                                }
    
                                return contactImage;
                            }
    
                            @Override
                            protected void onPostExecute(Bitmap result)
                            {
                                super.onPostExecute(result);
                                // A contact with no photo returns null, and the placeholder icon
                                // is left in place.
                                if (Integer.valueOf(imageHolder.position).equals(imageHolder.imageView.getTag()) && result != null)
                                {
                                    imageHolder.imageView.setImageBitmap(result);
                                }
                            }
                        };
    
                        ImageHolder imageHolder = new ImageHolder();
                        imageHolder.imageView = iv;
                        imageHolder.position = position;
                        // One task is started per Contact row each time the row is drawn. Raw
                        // contacts get no photo.
                        imageLoaderTask.execute(imageHolder);
    
                    }
                    else if (contact instanceof RawContact)
                    {
                        // Raw contacts show only their name and number.
                        final RawContact c = (RawContact) contacts.get(position);
                        tvcn.setText(c.getName());
                        tvci.setText(c.getPhoneNumber());
                    }
                }
                final ImageButton removeBtn = (ImageButton) v.findViewById(R.id.double_line_button);
                removeBtn.setOnClickListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Removal asks for confirmation first, through showRemoveEntryAlert.
                        showRemoveEntryAlert(contact);
                    }
                });
    
            }
            return v;
        }

        /**
         * Devuelve la lista de contactos seleccionados.
         * @return la lista de contactos seleccionados.
         */
        public ArrayList<Contact> getSelectedContacts()
        {
            // A new list is returned on every call, in display order. Changing it does not change
            // the adapter.
            ArrayList<Contact> thecontacts = new ArrayList<Contact>();
            for (Nameable n : contacts)
            {
                if (n instanceof Contact)
                {
                    thecontacts.add((Contact) n);
                }
            }
            return thecontacts;
        }

        /**
         * Devuelve la lista de contactos seleccionados.
         * @return la lista de contactos seleccionados.
         */
        public ArrayList<RawContact> getSelectedRawContacts()
        {
            ArrayList<RawContact> thecontacts = new ArrayList<RawContact>();
            for (Nameable n : contacts)
            {
                if (n instanceof RawContact)
                {
                    thecontacts.add((RawContact) n);
                }
            }
            return thecontacts;
        }

        /**
         * Devuelve si la lista contiene el elemento pasado como parametro o no.
         * @param nameable entrada a buscar, comparada por número de teléfono.
         * @return si la lista contiene la entrada.
         */
        public boolean contains(Nameable nameable)
        {
            boolean found = false;

            String phoneNumber = null;
            // Anything that is not a Contact is cast to RawContact, so only these two types may be
            // passed in. The phone number must be non-null, since equals is called on it.
            if (nameable instanceof Contact)
            {
                phoneNumber = ((Contact) nameable).getPhoneNumber();
            }
            else
            {
                phoneNumber = ((RawContact) nameable).getPhoneNumber();
            }

            for (Nameable n : contacts)
            {
                if (n instanceof Contact)
                {
                    // Entries are matched only by phone number text. Numbers written differently,
                    // for example with and without spaces, do not match.
                    if (phoneNumber.equals(((Contact) n).getPhoneNumber()))
                    {
                        found = true;
                        break;
                    }
                }
                else
                {
                    if (phoneNumber.equals(((RawContact) n).getPhoneNumber()))
                    {
                        found = true;
                        break;
                    }
                }
            }

            return found;
        }
    }
    
    /**
     * Crea un shortcut en el escritorio Android para acceder a la conferencia del grupo seleccionado.
     */
    private void createDesktopShortcut()
    {
       //Creamos el Intent con los parámetros necesarios, que apuntará a la pantalla de inicio
       Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
       // The shortcut opens the splash screen, not this activity. The group name travels in the
       // SHORTCUT_GROUP_CONFERENCE extra.
       shortcutIntent.setClassName(this, "es.braretro.vec.empresas.activity.SplashScreenActivity");
       shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
       shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
       shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
       shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       // The name identifies the shortcut. removeDesktopShortcut sends the same class and extra so
       // the launcher can match it.
       shortcutIntent.putExtra(SHORTCUT_GROUP_CONFERENCE, selectedGroup.getName());
      
       //Creamos el Intent a interpretar por el Launcher 
       Intent putShortCutIntent = new Intent();
       
       //Le añadimos el Intent que apunta a la actividad
       putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
       
       //Le añadimos el nombre del atajo
       putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, selectedGroup.getName());
       
       //Le añadimos el icono del atajo (sobre el Launcher)
       if (selectedGroup.getImagePath() == null)
       {
           //Si el grupo no tiene imagen guardada, se carga el icono por defecto.
           putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, 
                   Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_shortcut_launcher));
       }
       else
       {
           //Si el grupo tiene imagen guardada, se carga la imagen de grupo.
           Rect iconSize = ImageHelper.getDrawableBounds(this, R.drawable.ic_shortcut_launcher);
           
           BitmapFactory.Options options= new BitmapFactory.Options();
           options.inSampleSize = 4;
           Bitmap groupImage = BitmapFactory.decodeFile(selectedGroup.getImagePath(), options);
           if (groupImage == null) groupImage = BitmapFactory.decodeResource(getResources(), R.drawable.ic_shortcut_launcher);
           // The group image is scaled to the bounds of the default launcher drawable, so both
           // kinds of shortcut icon have the same size.
           Bitmap scaledImage = Bitmap.createScaledBitmap(groupImage, iconSize.width(), iconSize.height(), true);
           if (scaledImage != groupImage) groupImage.recycle();
           
           Bitmap roundedImage = ImageHelper.getRoundedCornerBitmapWithBorder(scaledImage, 10);
           scaledImage.recycle();
           
           //Estos cambios siempre se hacen sobre el icono del ShortCut, no sobre el escritorio.
           
           //Cuadramos la imagen del grupo al cuadrado mínimo, para evitar que después del overlay de una imagen rara.
           Bitmap croppedImage = ImageHelper.getCropedShortcutImage(roundedImage);
           // The rounded bitmap is recycled only after the cropped copy is made. croppedImage is
           // the bitmap that gets sent.
           roundedImage.recycle();
           
           // The overlay call receives croppedImage and its return value is not used. What is sent
           // is croppedImage after this call.
           ImageHelper.overlayImagesForShortcut(this, croppedImage, R.drawable.vec_shortcut_logo);

           putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, croppedImage);
       }
       
       //Indicamos que se va a crear el atajo
       putShortCutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
       
       //Enviamos el broadcast
       sendBroadcast(putShortCutIntent);
    }
    
    /**
     * Elimina el shortcut del escritorio Android.
     */
    private void removeDesktopShortcut()
    {
       //Creamos el Intent con los parámetros necesarios, que apuntará a la pantalla de inicio
       Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
       // The flags differ from the ones used when creating the shortcut. Matching relies on the
       // class, the group-name extra and the shortcut name.
       shortcutIntent.setClassName(this, "es.braretro.vec.empresas.activity.SplashScreenActivity");
       shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
       // The shortcut is matched by the group name, so this must run before the name can change.
       shortcutIntent.putExtra(SHORTCUT_GROUP_CONFERENCE, selectedGroup.getName());
      
       //Creamos el Intent a interpretar por el Launcher 
       Intent delShortCutIntent = new Intent();
       
       //Le añadimos el Intent que apunta a la actividad
       delShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
       
       //Le añadimos el nombre del atajo
       delShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, selectedGroup.getName());
       
       //Le añadimos el icono del atajo, que realmente no lo utilizará
       delShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, 
               Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_shortcut_launcher));
       
       //Indicamos que se va a eliminar el atajo
       delShortCutIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
       
       //Enviamos el broadcast
       sendBroadcast(delShortCutIntent);
    }
}
