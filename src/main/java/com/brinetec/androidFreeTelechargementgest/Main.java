package com.brinetec.androidFreeTelechargementgest;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;

public class Main extends Activity {

	private Button btnBrowser, btnFolder, btnClean, btnConfig, btnExit, btnAdd;

	private LinearLayout linearDownload;
	
	private ListDownload listDownload;

	private int maxDownloads = 10, bufferSize = 1024;
	private boolean notifications = true, confirmExit = true;

	private ListDownloadAdapter listDownloadAdapter;
	
	private LayoutInflater mInflater;
	
	private SharedPreferences preference;

	private int indexselected = -1;

	public static final int PREPARING = 1, DOWNLOADING = 2, PAUSED = 3, COMPLETE = 4, CANCELLED = 5, QUEUE = 6, ERROR = 7;
	public static final int MESSAGE_DOWNLOADING = 8, MESSAGE_QUEUE = 9;
	
	private CheckBox ckbCancelledDownloads, ckbCompletedDownloads, ckbErroneousDownloads;
	
	private String downloadMode;

	public static final int NOTIFICATION_ALERTA_ID = 283;
	public int SDK_VERSION = Build.VERSION.SDK_INT;
	
	final int REQUESTCODE_STORAGE_PERMISSION_DOWNLOAD = 20001;
	final int REQUESTCODE_STORAGE_PERMISSION_ADD = 20002;
	final int REQUESTCODE_STORAGE_PERMISSION_FOLDER = 20003;

	final String CHANNEL_ID = "1329";
	
	NotificationManager notificationManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ocultar barra de titulo
		requestWindowFeature(Window.FEATURE_NO_TITLE); 

		setContentView(R.layout.main);
		
		Log.d(this.getClass().getSimpleName(), "--------------- SDK:" + SDK_VERSION);

		// obtener las preferencias
		preference = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		
		// Preferences are stored as strings; a value that is not a number throws here when the
		// activity starts.
		maxDownloads = Integer.parseInt( preference.getString("opt_maximumdownloads", "10") );
		bufferSize = Integer.parseInt( preference.getString("opt_buffersize", "1024") );
		notifications = preference.getBoolean("opt_notifications", true);
		confirmExit = preference.getBoolean("opt_confirmexit", true);
		downloadMode = preference.getString("opt_downloadmode", "simultaneous");

		// el inflado carga un layout xml y asignarle valores
		mInflater = LayoutInflater.from(this);

		btnBrowser = (Button) findViewById(R.id.btnBrowser);
		btnFolder = (Button) findViewById(R.id.btnFolder);
		btnClean = (Button) findViewById(R.id.btnClean);
		btnConfig = (Button) findViewById(R.id.btnConfig);
		btnExit = (Button) findViewById(R.id.btnExit);
		btnAdd = (Button) findViewById(R.id.btnAdd);
		
		// boton limpiar
		btnClean.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// crear el messagebox
				AlertDialog.Builder alert = new AlertDialog.Builder(Main.this);
				alert.setTitle(Words.get("clean"));
				alert.setMessage(Words.get("cleanthelist"));
				
				View viewCheckBox = mInflater.inflate(R.layout.clean, null);

				ckbCancelledDownloads = (CheckBox) viewCheckBox.findViewById(R.id.ckbCancelledDownloads);
				ckbCancelledDownloads.setText(Words.get("cancelleddownloads"));

				ckbCompletedDownloads = (CheckBox) viewCheckBox.findViewById(R.id.ckbCompletedDownloads);
				ckbCompletedDownloads.setText(Words.get("completeddownloads"));
				
				ckbErroneousDownloads = (CheckBox) viewCheckBox.findViewById(R.id.ckbErroneousDownloas);
				ckbErroneousDownloads.setText(Words.get("erroneousdownloads"));

				alert.setView(viewCheckBox);

				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						cleanAll();
					}
				});

				alert.setNegativeButton(Words.get("cancel"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});

				alert.show();
			}
		});

		// boton navegador
		btnBrowser.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Intent main = new Intent(Main.this, Browser.class);
				startActivity(main);

			}
		});

		// boton carpeta
		btnFolder.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

					if (storagePermitted(Main.this, REQUESTCODE_STORAGE_PERMISSION_FOLDER)) {
						startActivity(new Intent(Main.this, Folder.class));
					}

				} else {
					startActivity(new Intent(Main.this, Folder.class));
				}


				
			}
		});

		// boton agregar
		btnAdd.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (storagePermitted(Main.this, REQUESTCODE_STORAGE_PERMISSION_ADD)) {
						addDownload();
					}
				} else {
					addDownload();
				}
			}
		});

		// boton configuracion
		btnConfig.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				startActivity(new Intent(Main.this, Options.class));
			}
		});

		// boton salir
		btnExit.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (confirmExit) {
					// mostrar messagebox
					AlertDialog.Builder alert = new AlertDialog.Builder(Main.this);
					alert.setTitle(Words.get("exit"));
									
					// verificar descargas en curso
					if (isDownloading()) {
						alert.setMessage(Words.get("alldownloadswillbecancelled") + ". " + Words.get("doyouwantcloseapp"));
					} else {
						alert.setMessage(Words.get("doyouwantcloseapp"));
					}

					alert.setPositiveButton(Words.get("yes"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							cancelNotifications();
							finish();
						}
					});

					alert.setNegativeButton(Words.get("no"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});

					alert.show();
				} else {
					cancelNotifications();
					finish();
				}
			}
		});

		// cargar el layout para mensajes y notificacion
		linearDownload = (LinearLayout) findViewById(R.id.linearDownload);
		
		// crear la lista
		listDownload = new ListDownload();
		
		// si esta activa la opcion de mostrar la notificacion en la barra
		if (preference.getBoolean("opt_notifications", true)) {
			notification();
		}

		policy();
		
	} // termina onCreate
	
	
	/**
	 * Handles a URL opened with this app through an Intent. URLs without "://" or a dot, and those
	 * containing youtube, youtu.be or google, are ignored.
	 */
	public void download() {
		
		Uri uri = getIntent().getData();
		if (uri != null) {
			// obtener la url del intent
			String url = uri.toString();

			// si la url es valida
			if (Utils.find(url, "://") && Utils.find(url, "\\.") && !(Utils.find(url, "youtube")) && !(Utils.find(url, "youtu\\.be")) && !(Utils.find(url, "google"))) {

				// verificar permisos de acceso al almacenamiento
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// When the permission has not been granted yet, the request result comes back
					// in onRequestPermissionsResult, which calls this method again.
					if (!storagePermitted(Main.this, REQUESTCODE_STORAGE_PERMISSION_DOWNLOAD)) {
						return;
					} else {

						// INICIO

						// inflar nuevo elemento en la vista
						View view = mInflater.inflate(R.layout.download, null);
						
						// obtener el indice al agregar a la lista
						final int index = listDownload.addDownload(url, view);
						
						// asignar un id unico a la vista
						view.setId(index);
						
						// agregar el mensaje al layout
						linearDownload.addView(view);
						
						view.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								openContextMenu(v);
							}
						});

						view.setOnTouchListener(new OnTouchListener() {
							public boolean onTouch(final View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_DOWN) {
									// limpiar colores
									cleanBackgroundList();
									
									// cambiar color seleccionado
									v.setBackgroundColor(Color.parseColor("#1F6D89"));
									
									// cambiar el color despues de cierto tiempo
									v.postDelayed(new Runnable() {
										public void run() {
											v.setBackgroundColor(Color.parseColor("#000000"));
										}
									}, 600);
									
								} else if (event.getAction() == MotionEvent.ACTION_UP) {
									v.setBackgroundColor(Color.parseColor("#000000"));
								}
								// Returning false lets the click listener still run and open the
								// context menu.
								return false;
							}
						});

						// registrar los menus contextuale
						registerForContextMenu(view);
						
						// iniciar la descarga
						DownloadOnPool(index);

						//	FIN
					}
				} else {
					// INICIO
					
					// inflar nuevo elemento en la vista
					View view = mInflater.inflate(R.layout.download, null);
					
					// obtener el indice al agregar a la lista
					final int index = listDownload.addDownload(url, view);
					
					// asignar un id unico a la vista
					view.setId(index);
					
					// agregar el mensaje al layout
					linearDownload.addView(view);
					
					view.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							openContextMenu(v);
						}
					});

					view.setOnTouchListener(new OnTouchListener() {
						public boolean onTouch(final View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								// limpiar colores
								cleanBackgroundList();
								
								// cambiar color seleccionado
								v.setBackgroundColor(Color.parseColor("#1F6D89"));
								
								// cambiar el color despues de cierto tiempo
								v.postDelayed(new Runnable() {
									public void run() {
										v.setBackgroundColor(Color.parseColor("#000000"));
									}
								}, 600);
								
							} else if (event.getAction() == MotionEvent.ACTION_UP) {
								v.setBackgroundColor(Color.parseColor("#000000"));
							}
							return false;
						}
					});

					// registrar los menus contextuale
					registerForContextMenu(view);
					
					// iniciar la descarga
					DownloadOnPool(index);

					// FIN
				}
			}
		}
	
	} // termina download (abrir con)
	
	/**
	 * Adds and starts a URL that was already checked, with no storage permission check of its own.
	 */
	public void download(String url) {

		// INICIO
		
		// inflar nuevo elemento en la vista
		View view = mInflater.inflate(R.layout.download, null);
		
		// obtener el indice al agregar a la lista
		final int index = listDownload.addDownload(url, view);
		
		// asignar un id unico a la vista
		view.setId(index);
		
		// agregar el mensaje al layout
		linearDownload.addView(view);
		
		view.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openContextMenu(v);
			}
		});

		view.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(final View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// limpiar colores
					cleanBackgroundList();
					
					// cambiar color seleccionado
					v.setBackgroundColor(Color.parseColor("#1F6D89"));
					
					// cambiar el color despues de cierto tiempo
					v.postDelayed(new Runnable() {
						public void run() {
							v.setBackgroundColor(Color.parseColor("#000000"));
						}
					}, 600);
					
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(Color.parseColor("#000000"));
				}
				return false;
			}
		});

		// registrar los menus contextuale
		registerForContextMenu(view);
		
		// iniciar la descarga
		DownloadOnPool(index);

		//	FIN
	
	} // termina download agregar

	public void cleanBackgroundList() {
		if (listDownload.size() > 0) {
			for (int i=0; i<listDownload.size(); i++) {
				((View)listDownload.get(i).get("view")).setBackgroundColor(Color.parseColor("#000000"));
			}
		}
	}
	
	public void addDownload() {
		// mostrar messagebox
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(Words.get("adddownload"));
		alert.setMessage("URL:");
		final EditText input = new EditText(this);

		input.setPadding(20, input.getPaddingTop(), 20, input.getPaddingBottom());
		alert.setView(input);
		input.setText("");

		alert.setPositiveButton(Words.get("download"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// obtener la url
				String url = input.getText().toString().trim();

				// verificar la url
				if (!(Utils.find(url, "://")) || !(Utils.find(url, "\\.")) || Utils.find(url, "youtube") || Utils.find(url, "youtu\\.be") || Utils.find(url, "google") || Utils.find(url, "gstatic")) {
					// mostrar error
					Toast.makeText(getApplicationContext(), Words.get("urlincorrect"), Toast.LENGTH_LONG).show();

					// llamar nuevamente al messagebox
					addDownload();
				} else {
					// iniciar la descarga
					download(url);
				}
			}
		});

		alert.setNegativeButton(Words.get("cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		alert.show();
	
	
	} // termina addDownload (agregar descarga)

	/**
	 * Only empties each matching row's view; the entry stays in the list with its index, because
	 * the list index is also the view id.
	 */
	public void cleanAll() {

		if (listDownload.size() > 0) {
			for (int i=0; i<listDownload.size(); i++) {

				// descargas completadas
				if (listDownload.get(i).get("status").equals(COMPLETE) && ckbCompletedDownloads.isChecked()) {
					((LinearLayout)listDownload.get(i).get("view")).removeAllViews();
				}

				// descargas canceladas
				if (listDownload.get(i).get("status").equals(CANCELLED) && ckbCancelledDownloads.isChecked()) {
					((LinearLayout)listDownload.get(i).get("view")).removeAllViews();
				}

				// descargas con error
				if (listDownload.get(i).get("status").equals(ERROR) && ckbErroneousDownloads.isChecked()) {
					((LinearLayout)listDownload.get(i).get("view")).removeAllViews();
				}
				
			}
		}
	
	} // termina cleanAll
	
	/**
	 * True while any entry is downloading or paused; used to warn on exit that those downloads
	 * will be cancelled.
	 */
	public boolean isDownloading() {
		if (listDownload.size() > 0) {
			for (int i=0; i<listDownload.size(); i++) {
				if (listDownload.get(i).get("status").equals(DOWNLOADING) || (listDownload.get(i).get("status").equals(PAUSED))) {
					return true;
				}
			}
		}
		return false;
	
	} // termina isDownloading
	
	/**
	 * Counts DOWNLOADING and PAUSED entries; paused downloads keep their slot.
	 */
	public int getTotalDownloads() {
		int downloads = 0;
		if (listDownload.size() > 0) {
			for (int i=0; i<listDownload.size(); i++) {
				if (listDownload.get(i).get("status").equals(DOWNLOADING) || (listDownload.get(i).get("status").equals(PAUSED))) {
					downloads++;
				}
			}
		}
		return downloads;
		
	} // termina getTotalDownloads
	
	/**
	 * Walks the list in order and starts queued entries until the active count reaches the limit
	 * for the current mode; it stops at the first queued entry that does not fit.
	 */
	public void addDownloadsfromQueue() {
		
		if (listDownload.size() > 0) {
			for (int i = 0; i < listDownload.size(); i++) {
				// intentara iniciar cualquier otra descarga en la cola
				if (listDownload.get(i).get("status").equals(QUEUE)) {
					if (preference.getString("opt_downloadmode", "simultaneous").equals("simultaneous")) {
						// si posible iniciar nuevas descargas
						if (getTotalDownloads() >= Integer.parseInt(preference.getString("opt_maximumdownloads", "10"))) {
							break;
						} else {
							// iniciar la descarga
							DownloadOnPool(i);
						}						
					} else {
						// si posible iniciar nuevas descargas
						if (getTotalDownloads() >= 1) {
							break;
						} else {
							DownloadOnPool(i);
						}	
					}
				}
			}
		}
	
	} // termina addDownloadsfromQueue
	
	/**
	 * Shows an ongoing notification that brings back this activity. Builds it with the API
	 * matching the SDK level, since getNotification, build, setColor and channels each depend on
	 * the version.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void notification() {
		
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		final Intent notificationIntent = new Intent(this, Main.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		Notification notification = null;

		if(SDK_VERSION < Build.VERSION_CODES.JELLY_BEAN){
			 // anterior a API 16
			notification = new Notification.Builder(this) 
					.setContentTitle("Free Telechargement gest")
					.setContentText(Words.get("running"))
					.setSmallIcon(R.drawable.ic_notification_white) 
					.setContentIntent(pendingIntent)
					.setOngoing(true)
					.setAutoCancel(false) 
					.getNotification();
		} else if (SDK_VERSION < Build.VERSION_CODES.LOLLIPOP) {
			 // API 16 a 20
			notification = new Notification.Builder(this) 
					.setContentTitle("Free Telechargement gest")
					.setContentText(Words.get("running"))
					.setSmallIcon(R.drawable.ic_notification_white) 
					.setContentIntent(pendingIntent)
					.setOngoing(true)
					.setAutoCancel(false) 
					.build();
		} else if (SDK_VERSION < Build.VERSION_CODES.O) {
			// API 21 a 25
			notification = new Notification.Builder(this) 
					.setContentTitle("Free Telechargement gest")
					.setContentText(Words.get("running"))
					.setSmallIcon(R.drawable.ic_notification_white) 
					.setColor(0xFF4EBF46)
					.setContentIntent(pendingIntent)
					.setOngoing(true)
					.setAutoCancel(false) 
					.build();
		} else {
			// API 26 en adelante
			createNotificationChannel();
			notification = new Notification.Builder(this, CHANNEL_ID) 
					.setContentTitle("Free Telechargement gest")
					.setContentText(Words.get("running"))
					.setSmallIcon(R.drawable.ic_notification_white) 
					.setColor(0xFF4EBF46)
					.setContentIntent(pendingIntent)
					.setOngoing(true)
					.setAutoCancel(false) 
					.build();


		}

		notificationManager.notify(NOTIFICATION_ALERTA_ID, notification);
		
	}
	/**
	 * Android 8 (API 26) and later need a channel with this id before a notification can be posted
	 * on it.
	 */
	private void createNotificationChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = "terminal";
			String description = "running";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
			channel.setDescription(description);
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// obtener el indice de la descarga
		indexselected = v.getId();

		// titulo del menu con el nombre de la descarga
		menu.setHeaderTitle(listDownload.get(indexselected).get("name").toString());

		if (listDownload.get(indexselected).get("status").equals(DOWNLOADING)) {
			// Menu item ids map to actions in onContextItemSelected: 1 pause, 2 cancel, 3 delete,
			// 4 resume, 5 open, 6 clean, 7 restart.
			menu.add(0, 1, 0, Words.get("pause"));
			menu.add(0, 2, 0, Words.get("cancel"));
			menu.add(0, 3, 0, Words.get("delete"));
		}

		if (listDownload.get(indexselected).get("status").equals(PAUSED)) {
			menu.add(0, 4, 0, Words.get("resume"));
			menu.add(0, 2, 0, Words.get("cancel"));
			menu.add(0, 3, 0, Words.get("delete"));
		}

		if (listDownload.get(indexselected).get("status").equals(COMPLETE)) {
			menu.add(0, 5, 0, Words.get("open"));
			menu.add(0, 6, 0, Words.get("clean"));
		}

		if (listDownload.get(indexselected).get("status").equals(CANCELLED) || listDownload.get(indexselected).get("status").equals(ERROR)) {
			menu.add(0, 7, 0, Words.get("restart"));
			menu.add(0, 3, 0, Words.get("delete"));
		}
		
		if (listDownload.get(indexselected).get("status").equals(QUEUE)) {
			menu.add(0, 2, 0, Words.get("cancel"));
			menu.add(0, 3, 0, Words.get("delete"));
		}

	} // termina onCreateContextMenu
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// indexselected starts at -1 and only becomes valid once a context menu has been opened on
		// a row.
		if (indexselected >= 0 && item.getItemId() == 1) { pause(indexselected); }
		if (indexselected >= 0 && item.getItemId() == 2) { cancel(indexselected); }
		if (indexselected >= 0 && item.getItemId() == 3) { delete(indexselected); }
		if (indexselected >= 0 && item.getItemId() == 4) { resume(indexselected); }
		if (indexselected >= 0 && item.getItemId() == 5) { open(indexselected); }
		if (indexselected >= 0 && item.getItemId() == 6) { clean(indexselected); }
		if (indexselected >= 0 && item.getItemId() == 7) { restart(indexselected); }
		
		return true;
		
	} // termina onContextItemSelected

	/**
	 * Only changes the status; the running task sees it at its next read, stops and shows the
	 * paused state.
	 */
	public void pause(int index) {
		// establecer el estado de la descarga pausado
		listDownload.get(index).put("status", PAUSED);
	
	} // termina pause

	public void cancel(int index) {
		// establecer el estado de la descarga cancelado
		listDownload.get(index).put("status", CANCELLED);

		ProgressBarText prtDownload = (ProgressBarText) ((View)listDownload.get(index).get("view")).findViewById(R.id.pbtDownload);
		
		prtDownload.setText(Words.get("cancelled"));
		TextView txtInfo = (TextView) ((View)listDownload.get(index).get("view")).findViewById(R.id.txtInfo);
		// Casts "length" to Integer, so the entry must already have a length stored by a task that
		// has connected.
		txtInfo.setText(Utils.convertBytes( ((Integer) (listDownload.get(index).get("length"))).intValue() ));
		
		// intentara iniciar cualquier otra descarga en la cola
		addDownloadsfromQueue();
	
	} // termina cancelar

	/**
	 * Deleting also counts as CANCELLED so that a running task stops its loop, and the partly
	 * written file is removed before the row is cleared.
	 */
	public void delete(int index) {
		
		// establecer el estado de la descarga cancelado
		listDownload.get(index).put("status", CANCELLED);

		// borrar el archivo
		try {
			(new File(listDownload.get(index).get("destination").toString())).delete();
		} catch (Exception e) {
			Log.d(this.getClass().getSimpleName(), "---ERROR: not deleted file");
		}
		
		// borrar la vista
		ProgressBarText prtDownload = (ProgressBarText) ((View)listDownload.get(index).get("view")).findViewById(R.id.pbtDownload);
		prtDownload.setText(Words.get("cancelled"));
		((LinearLayout)listDownload.get(index).get("view")).removeAllViews();
		
		// intentara iniciar cualquier otra descarga en la cola
		addDownloadsfromQueue();
	
	} // termina delete

	/**
	 * Resume restarts the task from the stored "downloaded" offset; a PAUSED entry bypasses the
	 * slot limit in DownloadOnPool.
	 */
	public void resume(int index) {
		// inicializar la descarga
		DownloadOnPool(index);
		
	}

	public void open(int index) {
		try {
			Intent myIntent = new Intent(Intent.ACTION_VIEW);
			File file = new File(listDownload.get(index).get("destination").toString());
			String mimetype = Utils.getMimeType(file); // obtener el mimetipe del archivo
			myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			myIntent.setDataAndType(Utils.getUri(Main.this, file), mimetype);
			startActivity(myIntent);
		} catch (Exception e) {	}
	
	} // termina open

	public void clean(int index) {
		((LinearLayout)listDownload.get(index).get("view")).removeAllViews();
	
	} // termina clean

	/**
	 * Resetting "downloaded" to 0 makes the task connect again without a Range header and read a
	 * new length and Last-Modified.
	 */
	public void restart(int index) {
		// establecer el DESCARGADO en cero
		listDownload.get(index).put("downloaded", 0);
		
		// borrar el archivo
		(new File(listDownload.get(index).get("destination").toString())).delete();

		// iniciar la descarga
		DownloadOnPool(index);

	}
	
	/**
	 * setIntent comes first so that download() reads the new URL and not the one that started the
	 * activity.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		
	    setIntent(intent);
	 
	    download();
	    
	    super.onNewIntent(intent);
	    
	}

	/**
	 * Back keeps the activity and its downloads alive in the background instead of finishing it.
	 */
	@Override
	public void onBackPressed() {
		
		// enviar la aplicacion a 2nd plano
		moveTaskToBack(true);
		
	} // termina onBackPressed
	
	/**
	 * Reloads the settings only when one of them differs from the cached fields. A changed
	 * download limit or mode may let queued downloads start.
	 */
	@Override
	protected void onResume() {
		
		// si las preferenecias fueron cambiadas entonces volver a cargarlar
		if (maxDownloads != Integer.parseInt(preference.getString("opt_maximumdownloads", "10")) || bufferSize != Integer.parseInt(preference.getString("opt_buffersize", "1024")) || notifications != preference.getBoolean("opt_notifications", true) || confirmExit != preference.getBoolean("opt_confirmexit", true) || !preference.getString("opt_downloadmode", "simultaneous").equals(downloadMode)) {
		
			bufferSize = Integer.parseInt(preference.getString("opt_buffersize", "1024"));
			confirmExit = preference.getBoolean("opt_confirmexit", true);

			// mostrar o cancelar la notificacion
			if (notifications != preference.getBoolean("opt_notifications", true)) {
				
				if (preference.getBoolean("opt_notifications", true)) {
					notification();
				} else {
					cancelNotifications();
				}
				
				notifications = preference.getBoolean("opt_notifications", true);

			}

			// si se cambian las descargas maximas
			if (maxDownloads != Integer.parseInt(preference.getString("opt_maximumdownloads", "10")) || !preference.getString("opt_downloadmode", "simultaneous").equals(downloadMode) ) {

				downloadMode = preference.getString("opt_downloadmode", "simultaneous");
				
				// descargas maximas
				maxDownloads = Integer.parseInt(preference.getString("opt_maximumdownloads", "10"));
				
				// agregar descargas desde la cola (si es posible)
				addDownloadsfromQueue();
				
			}

		}
		
		super.onResume();
		
	} // termina onResume
	
	// iniciar la descarga en POOL
	public void DownloadOnPool(int index) { 

		// actualizar el flag no retrocompatible
		if (SDK_VERSION < Build.VERSION_CODES.DONUT) {

			// Below SDK 4 only one active download is allowed whatever the download mode is.
			if ( getTotalDownloads() >= 1 && !listDownload.get(index).get("status").equals(PAUSED)) {
				// cambiar a cola
				showMessage(index, MESSAGE_QUEUE);
			} else {
				// mensaje 
				showMessage(index, MESSAGE_DOWNLOADING);

				// iniciar la descargar (empezar la clase descargar com hilo)
				new DownloadFile().execute(index);
			}

		}
		
		// inicar la descarga usando Thread
		else if(SDK_VERSION < Build.VERSION_CODES.HONEYCOMB) {
		
			// In "simultaneous" mode the limit is opt_maximumdownloads; in "queue" mode only one
			// download runs at a time.
			if ( (preference.getString("opt_downloadmode", "simultaneous").equals("simultaneous") && getTotalDownloads() < Integer.parseInt( preference.getString("opt_maximumdownloads", "10")) ) || (preference.getString("opt_downloadmode", "simultaneous").equals("queue") && getTotalDownloads() < 1 ) || listDownload.get(index).get("status").equals(PAUSED)) {
				
				// mensaje
				showMessage(index, MESSAGE_DOWNLOADING);
				
				// iniciar la descargar (empezar la clase descargar com hilo)
				new DownloadFile().execute(index);
			} else {
				// cambiar a cola
				showMessage(index, MESSAGE_QUEUE);
			}
			
		} 
		
		// inicar la descarga usando ThreadPool
		else {
			
			if ( (preference.getString("opt_downloadmode", "simultaneous").equals("simultaneous") && getTotalDownloads() < Integer.parseInt( preference.getString("opt_maximumdownloads", "10")) ) || (preference.getString("opt_downloadmode", "simultaneous").equals("queue") && getTotalDownloads() < 1 ) || listDownload.get(index).get("status").equals(PAUSED)) {

				showMessage(index, MESSAGE_DOWNLOADING);
				// Each task gets its own new thread, so simultaneous downloads are limited only by
				// the count checks above.
				new DownloadFile().executeOnExecutor(new ThreadPerTaskExecutor(),index);
			} else {
				showMessage(index, MESSAGE_QUEUE);
			}
		
		}
	
	} // termina DownloadOnPool
	
	public void showMessage(int index, int message) {

		if (message == MESSAGE_DOWNLOADING) {

			// EN DESCARGA
			listDownload.get(index).put("status", DOWNLOADING);
			TextView txtInfo = (TextView) ((View)listDownload.get(index).get("view")).findViewById(R.id.txtInfo);
			txtInfo.setText(Words.get("preparing") + "..." );
			ProgressBarText prtDownload = (ProgressBarText) ((View)listDownload.get(index).get("view")).findViewById(R.id.pbtDownload);
			prtDownload.setText("");
			ImageButton btnPause = (ImageButton) ((View)listDownload.get(index).get("view")).findViewById(R.id.btnPause);
			btnPause.setImageResource(R.drawable.ic_pause);
			btnPause.setEnabled(true);
			

		} else {
			// AGREGANDO A COLA
			listDownload.get(index).put("status", QUEUE);
			((TextView) ((View)listDownload.get(index).get("view")).findViewById(R.id.txtInfo)).setText(Words.get("waitinginqueue"));
			((ProgressBarText) ((View)listDownload.get(index).get("view")).findViewById(R.id.pbtDownload)).setText("");
			((ImageButton) ((View)listDownload.get(index).get("view")).findViewById(R.id.btnPause)).setImageResource(R.drawable.ic_play);
			((View)listDownload.get(index).get("view")).findViewById(R.id.btnPause).setEnabled(false);
		}

	} // termina showMessage

	public void cancelNotifications() {
		
		try {
			notificationManager.cancel(NOTIFICATION_ALERTA_ID);
		} catch (Exception ex) {}
		
	} // termina cancelNotifications

	/**
	 * Returns true only if storage write permission is already granted; otherwise it asks for it
	 * and returns false so that the caller waits for the callback.
	 */
	private boolean storagePermitted(Activity activity, int requestCode) {
		int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED) {

			// request permission
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return false;
		}

		return true;
	}

	/**
	 * Each request code resumes the action that asked for permission: the opened URL, the add
	 * dialog or the folder screen.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUESTCODE_STORAGE_PERMISSION_DOWNLOAD: {
				// if request is cancelled, the result arrays are empty.

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// permission was granted
					download();

				} else {

					// permission denied

					Toast.makeText(getApplicationContext(), Words.get("permissiondenied"), Toast.LENGTH_LONG).show();
				}
				return;
			}
			case REQUESTCODE_STORAGE_PERMISSION_ADD: {
				// if request is cancelled, the result arrays are empty.

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					addDownload();

				} else {

					// permission denied

					Toast.makeText(getApplicationContext(), Words.get("permissiondenied"), Toast.LENGTH_LONG).show();
				}
				return;
			}
			case REQUESTCODE_STORAGE_PERMISSION_FOLDER: {
				// if request is cancelled, the result arrays are empty.

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					startActivity(new Intent(Main.this, Folder.class));

				} else {

					// permission denied

					Toast.makeText(getApplicationContext(), Words.get("permissiondenied"), Toast.LENGTH_LONG).show();
				}
				return;
			}
		}
	}

	public void ads() {

		AdView adView = (AdView) findViewById(R.id.adView1);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

	}

	private boolean policy;

	/**
	 * Reads the accepted flag from row 1 of the config table. Downloads and ads only start after
	 * the policy has been accepted, either earlier or in this dialog.
	 */
	public void policy(){
		DBApp dbOpen = new DBApp(this, "downloadmanager", null, 1);
		SQLiteDatabase db = dbOpen.getWritableDatabase();

		Cursor c = db.rawQuery(" SELECT * FROM config WHERE idconfig='1'", null);
		if (c.moveToFirst()) {
			if(c.getString(1).equals("true")){
				policy = true;
			}
			else {policy = false;
			}
		}
		c.close();


		if (policy==true){
			db.close();
			download();
			ads();
		} else {

			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Privacy Policy");
			TextView txtPolicy = new TextView(this);
			txtPolicy.setPadding(40, 80, 40, 40);
			String msgPrivacy = "<p style='text-align:center'>By using this App, you agree the "
					+ "<a href='http://apps.example/terms.html'>Terms and Conditions</a>, "
					+ "and the <a href='http://apps.example/privacy-adm.html'>Privacy Policy</a>.</p>";
			txtPolicy.setText(Html.fromHtml(msgPrivacy));
			txtPolicy.setMovementMethod(LinkMovementMethod.getInstance());

			alert.setView(txtPolicy);
			alert.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// aceptado
					policy = true;
					dialog.cancel();
					download();
					ads();
					ContentValues datos = new ContentValues();
					datos.put("policy", "true");
					// The database stays open until one of the dialog buttons is pressed, because
					// the accept handler still writes to it.
					db.update("config", datos, "idconfig='1'", null);
					db.close();
				}
			});
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled.
					policy = false;
					db.close();
					cancelNotifications();
					finish();
				}
			});
			// The dialog cannot be dismissed, so the user must either accept or close the app.
			alert.setCancelable(false);
			alert.show();

		}
	}
	/*
	 * ******************************************************************************* * * CLASE DOWNLOADFILE * *******************************************************************************
	 */

	private class DownloadFile extends AsyncTask<Integer, Integer, Void>  {
		
		int index, length, progress = 0;
		long downloaded;
		
		ProgressBarText prtDownload;
		TextView txtInfo;
		ImageButton btnPause;
		
		String url;
		
		@Override
		protected void onPreExecute() { }

		@Override
		protected Void doInBackground(Integer... indexes) {
			
			try {
				
				// The buffer size is read once when the task starts, so a changed preference only
				// applies to downloads started afterwards.
				final int BUFFER_SIZE = bufferSize;

				byte data[] = new byte[BUFFER_SIZE];
				
				index = indexes[0];
								
				// obtener los objectos paar mensajes (PRT = texto y progreso)
				prtDownload = (ProgressBarText) ((View)listDownload.get(index).get("view")).findViewById(R.id.pbtDownload);
				txtInfo = (TextView) ((View)listDownload.get(index).get("view")).findViewById(R.id.txtInfo);
				downloaded = Long.valueOf(listDownload.get(index).get("downloaded").toString()).longValue();
				btnPause = (ImageButton) ((View)listDownload.get(index).get("view")).findViewById(R.id.btnPause);

				// The pause button is rebound on every run of the task; its action follows the
				// entry's current status when it is tapped.
				btnPause.setOnClickListener(new OnClickListener() {  
				   public void onClick(View view) { 

					   switch ( ((Integer)listDownload.get(index).get("status")).intValue() ) {
					   		case DOWNLOADING: Main.this.pause(index); break;
					   		case PAUSED: Main.this.resume(index); break;
					   		case COMPLETE: Main.this.open(index); break;
					   		case ERROR: Main.this.restart(index); break;
					   		case CANCELLED: Main.this.restart(index); break;
					   }
						
				 	}  
				});
								
				// obtener la url de descarga
				url = listDownload.get(index).get("url").toString();

				// conectando a la url
				URL remoteUrl = new URL( url );
				HttpURLConnection connection = (HttpURLConnection)remoteUrl.openConnection();
				connection.setConnectTimeout(10000);
	
				// Only a fresh download asks the server for Last-Modified and the content length;
				// a resumed one reuses the values stored in the list entry, unless it gets the
				// whole file back.
				if (downloaded == 0) {
					// verificar que la descarga se pueda realizar
					connection.connect();

					// agregar la fecha de modificacion del archivo
					listDownload.get(index).put("modified", connection.getHeaderField("Last-Modified"));
					
					// obtener la logitud del archivo
					length = connection.getContentLength();
					listDownload.get(index).put("length", length);
					
				} else {
					// agrando la propiedad Range indicando que empiece desde el punto de descarga
					connection.setRequestProperty("Range", "bytes=" + (downloaded) + "-");
					// This reads the "modified" entry saved when downloaded was 0; a server that sent
					// no Last-Modified gets no If-Range.
					if (listDownload.get(index).get("modified") != null) {
						connection.setRequestProperty("If-Range", listDownload.get(index).get("modified").toString());
					}

					// conectarse 
					connection.connect();
					
					// obtener la logitud del archivo de la lista
					length = ((Integer)listDownload.get(index).get("length")).intValue();
				}

				// verificar el estado del servidor
				if (connection.getResponseCode() / 100 != 2) {
					listDownload.get(index).put("status", ERROR);
				}
				
				// verificar que el registro o respuesta del servidor tenga algun valor
				if (connection.getContentLength() < 1) {
					listDownload.get(index).put("status", ERROR);
				}

				// a resume answered with the whole file (the range was ignored, or the file changed)
				// starts again from the first byte
				if (downloaded > 0 && connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					downloaded = 0;
					length = connection.getContentLength();
					listDownload.get(index).put("length", length);
					listDownload.get(index).put("modified", connection.getHeaderField("Last-Modified"));
				}
	
				// agregar el instance de RandomAccessFile (escribir el archivo en la particion indicando le punto de reanudacion)
				RandomAccessFile output = new RandomAccessFile(listDownload.get(index).get("destination").toString(), "rw");				
				// Writing starts at the resume offset, so bytes already on disk are kept, anything
				// past them is cut off and new data is appended after them.
				output.seek(downloaded);
				output.setLength(downloaded);

				// instancia para leer cada bloque de informacion
				InputStream input = connection.getInputStream();
				int count = 0;

				// mientras este en modo descarga
				while ((count = input.read(data)) != -1 && (listDownload.get(index).get("status").equals(DOWNLOADING))) {
					
					// incrementar el downloaded en la cantidad de veces leida (count)
					downloaded += count;
					// Percent of the full length: with length 2000 and downloaded 500 this gives
					// 25. Length comes from the first response or from the stored "length" when
					// resuming, so the numbers stay on the same scale across a pause.
					progress = (int) ((downloaded * 100) / length);

					// actualizar progreso/texto
					publishProgress(progress);

					// escribir en el archivo el buffer
					output.write(data, 0, count);

					// poner en el "atributo" el numero de bytes descargados
					listDownload.get(index).put("downloaded", downloaded);
				}

				output.close();
				input.close();
				connection.disconnect();

				// Completion is taken from the percent reaching exactly 100, not from the end of
				// the stream; a stream that ends short while still downloading is an error, and a
				// paused or cancelled status is kept.
				if (progress == 100) {
					// establecer el estado de la descarga completa
					listDownload.get(index).put("status", COMPLETE);
				} else if (listDownload.get(index).get("status").equals(DOWNLOADING)) {
					listDownload.get(index).put("status", ERROR);
				}

			} catch (Exception e) {
				// si ocurre un problema
				listDownload.get(index).put("status", ERROR);
			}

			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {

				// colocar el progreso alcanzado (en numero)
				prtDownload.setProgress(progress[0]);
			
				// colocar el progreso alcanzado (en porcentaje)
			 	prtDownload.setText(progress[0] + "%");

				// colocar el progreso alcanzado (en numero/Mb)
				txtInfo.setText( Utils.convertBytes(length) + " \t" + progress[0] + "% [" + Utils.convertBytes(downloaded) + "]");
		
		} // termina onProgressUpdate me permite cambiar el valor de los views del UI
		
		@Override
		protected void onPostExecute(Void result) {
			
			// Completed, cancelled and erroneous downloads free a slot, so the queue is checked
			// again; a paused download still counts as active in getTotalDownloads and does not free one.
			if (listDownload.get(index).get("status").equals(COMPLETE)) {
				// estado (completado)
				prtDownload.setText(Words.get("completed"));
				txtInfo.setText( Utils.convertBytes(length) + " \t100% [" + Utils.convertBytes(downloaded) + "]");
				btnPause.setImageResource(R.drawable.ic_open);
				
				// intentara iniciar cualquier otra descarga en la cola
				addDownloadsfromQueue();
			}
			
			if (listDownload.get(index).get("status").equals(PAUSED)) {
				// estado (pausado)
				prtDownload.setText(Words.get("paused"));
				// Uses the task's own last computed percent, so the text shows where the transfer
				// stopped.
				txtInfo.setText( Utils.convertBytes(length) + " \t" + progress + "% [" + Utils.convertBytes(downloaded) + "]");
				btnPause.setImageResource(R.drawable.ic_play);
			}
		
			if (listDownload.get(index).get("status").equals(CANCELLED)) {
				// estado (cancelado)
				prtDownload.setText(Words.get("cancelled"));
				txtInfo.setText( Utils.convertBytes(length));
				btnPause.setImageResource(R.drawable.ic_play);
				
				// intentara iniciar cualquier otra descarga en la cola
				addDownloadsfromQueue();
			}
			
			if (listDownload.get(index).get("status").equals(ERROR)) {
				Log.d(this.getClass().getSimpleName(), "--------------- ERROR");
				// estado (error)
				txtInfo.setText( Words.get("cannotdownload") );
				btnPause.setImageResource(R.drawable.ic_play);

				// intentara iniciar cualquier otra descarga en la cola
				addDownloadsfromQueue();
			}

		} // termina onPostExecute se ejecuta al terminar la tarea (mensajes al usuario)

	} // termina de descargar ASYNC
	
	
	/**
	 * Runs each task on its own new thread with no pooling or upper limit.
	 */
	class ThreadPerTaskExecutor implements Executor {
		
	    public void execute(Runnable r) {
	        new Thread(r).start();
	    }
	    
	} // termina ThreadPerTaskExecutor

	
} // termina
