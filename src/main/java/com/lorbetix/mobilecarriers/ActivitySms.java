/*
 * Shows the device's SMS inbox as a list of cards, each with the sender's contact name, carrier
 * text and a flag taken from a number lookup, with native ads placed among them. onCreate sets up
 * the toolbar and RecyclerView, then asks for READ_SMS through Dexter; a grant calls
 * fillSmsListview, which starts the prepareSms AsyncTask. That task reads the inbox newest first
 * on a background thread, stops at the count stored under COUNT_SMS_LOG (0 meaning no limit), and
 * fills the shared mRecyclerViewItems list. onPostExecute then inserts ads into that same list and
 * attaches SimpleRecyclerSMSAdapter. The options menu shows and changes the stored count and
 * reloads the list when it changes, and tapping a card offers to call the sender.
 */
package com.lorbetix.mobilecarriers;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.single.PermissionListener;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivitySms extends AppCompatActivity {

	/**
	 * One list is shared by the task, AdUtil and the adapter, so it holds both ItemSmsLog rows and
	 * ad entries; fillSmsListview clears it and detaches the adapter before each reload.
	 */
	private List<Object> mRecyclerViewItems = new ArrayList<>();
	/**
	 * Together with START_AD_POSITION, getItemViewType treats positions 4, 29, 54 and so on as ad
	 * slots; every other position is cast to ItemSmsLog when it is bound or clicked.
	 */
	static final int ITEMS_PER_AD = 25; // A Native Express ad appears on every 25th position.
	static final int START_AD_POSITION = 4; // first ad carried in 5th elem
	SharedPreferences prefs;
	/**
	 * Preference key for how many inbox messages to load; the menu writes 0 (all), 25, 50 or 100,
	 * and reads fall back to 50 when the key is absent.
	 */
	final String COUNT_SMS_LOG = "COUNT_SMS_LOG";
	RecyclerView recyclerView;
	SimpleRecyclerSMSAdapter adapter;
	ActionBar action;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// custom theme
		this.setTheme(Functions.getMyTheme(this));
		setContentView(R.layout.activity_sms_new);

		Toolbar toolbar = findViewById(R.id.quickreturn_toolbar_sms);
		// PopupOverflow no icons
		SharedPreferences themePrefs = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
		// Theme flag from the private "PREFERENCE" file; when it is false, the overflow popup gets
		// the light style.
		boolean status_swich_theme = themePrefs.getBoolean("theme", false);
		if (!status_swich_theme)
			toolbar.setPopupTheme(R.style.PopupMenuLight);
		setSupportActionBar(toolbar);

		// up button
		action = getSupportActionBar();
		if (action != null) {
			action.setDisplayHomeAsUpEnabled(true);
		}
		// Assigned before the permission check below, because a grant leads to fillSmsListview,
		// whose task reads the message count from prefs.
		prefs = PreferenceManager.getDefaultSharedPreferences(ActivitySms.this);

		// recyclerView
		recyclerView = findViewById(R.id.quickreturn_list_sms);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));

		// permission sms
		Dexter.withActivity(this)
			.withPermission(Manifest.permission.READ_SMS)
			.withListener(new PermissionListener() {
				@Override public void onPermissionGranted(PermissionGrantedResponse response) {
					fillSmsListview();
				}

				// The list can't be built without reading SMS, so a denial shows a toast and
				// closes the activity.
				@Override public void onPermissionDenied(PermissionDeniedResponse response) {
					Toast.makeText(context(), getString(R.string.no_access), Toast.LENGTH_SHORT).show();
					finish();
				}

				// The dialog can't be cancelled, so OK is its only exit; that continues the
				// request, which then ends in the granted or denied callback.
				@Override public void onPermissionRationaleShouldBeShown(PermissionRequest permission, final PermissionToken token) {
					new MaterialDialog.Builder(context())
						.title(R.string.access_message)
						.content(R.string.access_message_for_continue)
						.positiveText(R.string.OK)
						.cancelable(false)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which) {
								token.continuePermissionRequest();
							}
						})
						.show();

				}
			})
			.check();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.settings_sms)
			.setIcon(new IconicsDrawable(this)
				.icon(GoogleMaterial.Icon.gmd_settings)
				.color(Color.WHITE)
				.sizeDp(Functions.DP_IN_ACTION_BAR)
			);
		// Syncs the checked radio item with the stored count; with nothing stored the value is 50,
		// so count_50 is checked. A stored value other than 0, 25, 50 or 100 matches no case and
		// leaves the checks as they are.
		int count_sms = prefs.getInt(COUNT_SMS_LOG, 50);
		switch (count_sms) {
			case 0: // all
				// check menu item
				MenuItem check_all = menu.findItem(R.id.count_all);
				if (!check_all.isChecked()) {
					check_all.setChecked(true);
				}
				break;
			case 25: // 25
				// check menu item
				MenuItem check_25 = menu.findItem(R.id.count_25);
				if (!check_25.isChecked()) {
					check_25.setChecked(true);
				}
				break;
			case 50: // 50
				// check menu item
				MenuItem check_50 = menu.findItem(R.id.count_50);
				if (!check_50.isChecked()) {
					check_50.setChecked(true);
				}
				break;
			case 100: // 100
				// check menu item
				MenuItem check_100 = menu.findItem(R.id.count_100);
				if (!check_100.isChecked()) {
					check_100.setChecked(true);
				}
				break;

		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_sms, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Обработка выбора пунктов меню приложения
		int id = item.getItemId();

		// -1 means "no new count"; it stays -1 for items not handled here and for a count item
		// that is already checked.
		int count = -1;
		switch (id) {
			// Returns at once, so the count handling below never runs for the up button.
			case android.R.id.home:
				supportFinishAfterTransition();
				return true;
			case R.id.count_25:
				if (!item.isChecked()) {
					// Update the menu item and its checked state.
					item.setChecked(true);
					count = 25;
				}
				break;
			case R.id.count_50:
				if (!item.isChecked()) {
					// Update the menu item and its checked state.
					item.setChecked(true);
					count = 50;
				}
				break;
			case R.id.count_100:
				if (!item.isChecked()) {
					// Update the menu item and its checked state.
					item.setChecked(true);
					count = 100;
				}
				break;
			case R.id.count_all:
				if (!item.isChecked()) {
					// Update the menu item and its checked state.
					item.setChecked(true);
					count = 0;
				}
				break;
		}
		// Saves and reloads only when the chosen count differs from the stored one; with 50
		// stored, choosing 100 stores 100 and reloads, and choosing All stores 0.
		if (count != -1) {
			if (count != prefs.getInt(COUNT_SMS_LOG, 50)) {
				// save count sms for UI
				prefs.edit().putInt(COUNT_SMS_LOG, count).apply();
				// update UI Sms
				fillSmsListview();
			}
		}
		// Reached for every item except home, including settings_sms, which this method does not
		// handle itself.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	//модель данных СМС- интерфейс
	private class ItemSmsLog {

		/**
		 * Immutable row built in doInBackground; name is empty when no contact matched, and time
		 * is the date already formatted for display.
		 */
		private final String carrier, number, name, text, time;
		/**
		 * True only when the lookup returned an MNP_DB value of 1; it controls the spy icon and
		 * fake_view in onBindViewHolder.
		 */
		private final boolean isMergedNumber;

		ItemSmsLog(String carrier, String number, String name, String text, String time, boolean isMergedNumber) {
			this.carrier = carrier;
			this.number = number;
			this.name = name;
			this.text = text;
			this.time = time;
			this.isMergedNumber = isMergedNumber;
		}

		public String getCarrier() {
			return carrier;
		}

		public String getNumber() {
			return number;
		}

		public String getName() {
			return name;
		}

		public String getText() {
			return text;
		}

		public String getTime() {
			return time;
		}

		boolean getIsMergedNumber() {
			return isMergedNumber;
		}


	}
	//модель для карты телефоны-операторы спам
	private class NumberInfo {

		/**
		 * Per-number cache entry, so a sender seen again in the same run skips the blocking lookup
		 * thread.
		 */
		private final String carrier;
		private final boolean isMerged;

		NumberInfo(String carrier, boolean isMerged) {
			this.carrier = carrier;
			this.isMerged = isMerged;
		}

		public String getCarrier() {
			return carrier;
		}

		public boolean getIsMerged() {
			return isMerged;
		}
	}

	/**
	 * Runs on the first grant and on each count change. A new prepareSms is made each time because
	 * an AsyncTask instance can only be executed once.
	 */
	private void fillSmsListview() {
		mRecyclerViewItems.clear();
		recyclerView.setAdapter(null);
		prepareSms sms = new prepareSms();
		sms.execute();
	}

	private class prepareSms extends AsyncTask<Void, Integer, Void> {
		/**
		 * Created in onPreExecute, so it exists before doInBackground sets its maximum and before
		 * any progress update.
		 */
		private ProgressDialog progressDialog;

		@Override
		protected Void doInBackground(Void... voids) {
			// contactNameMap <number, name> ;for get name of contact and add in list
			Map<String, String> contactNameMap = new HashMap<>();
			// numberInfoMap<number, [0]= carrier, [1]= is Merged Db>
			Map<String, NumberInfo> numberInfoMap = new HashMap<>();

			Cursor c = null;
			Uri uriSMSURI = Uri.parse("content://sms/inbox");
			try {
				// 0 means no limit; any other value caps how many rows are added.
				int count_sms = prefs.getInt(COUNT_SMS_LOG, 50); // default
				// Sorting by date descending means a cap keeps the most recent messages.
				c = getContentResolver().query(uriSMSURI, new String[]{"_id", "address", "date", "body"}, null, null, "date DESC");
				if (c != null) {
					// progress bar
					int total = c.getCount();
					// The maximum is the whole inbox size even when a cap applies; with 300
					// messages and a cap of 50, the bar stops at 50 of 300.
					progressDialog.setMax(total);
					// id for update progress
					int count_sms_inbox = 0;
					//loop SMS
					while (c.moveToNext()) {
						// если кто-то отменил задачу - реагируем на это
						if (this.isCancelled())
							break;
						// Only added rows count toward the cap; skipped addresses don't, so a cap
						// of 25 stops after the 25th added row.
						if (count_sms != 0 && count_sms_inbox >= count_sms)
							break;

						// Номер инкогнито?
						String number = c.getString(c.getColumnIndex("address"));
						if (null == number) continue;
						// Drops addresses with fewer than 6 characters once everything but digits
						// and dots is removed; "Bank 900" leaves "900" and is skipped, while "+7
						// 912 345" leaves "7912345" and is kept.
						if (number.replaceAll("[^\\d.]", "").length() < 6) continue;
						String date = c.getString(c.getColumnIndex("date"));
						String text = c.getString(c.getColumnIndex("body"));
						// The date column holds epoch milliseconds as text, so it is parsed to a
						// long before formatting.
						Date smsDayTime = new Date(Long.valueOf(date));
						String fullDate = Functions.FulldateFormat.format(smsDayTime);

						// есть ли такой номер в карте?
						String name;
						// contactNameMap caches the contact lookup per address so each sender is resolved
						// only once per run.
						if (contactNameMap.get(number) != null) {
							name = contactNameMap.get(number).toString();
						} else {
							name = Functions.getContactName(number, context());
							// The lookup's no-match marker becomes an empty name, which the
							// adapter shows as the unknown label; the empty name is cached too, so
							// the lookup is not repeated.
							if (name.equals("NO_CONTACT_INFORMATION")) {
								name = "";
							}
							contactNameMap.put(number, name);
						}

						String carrierInfo = "";
						boolean isMergedNumber = false;
						// есть ли такой номер в карте?
						if (numberInfoMap.get(number) != null) {
							NumberInfo n = numberInfoMap.get(number);
							carrierInfo = n.getCarrier();
							isMergedNumber = n.getIsMerged();

						} else {
							// get carrier & mnp
							Map<String, Object> params = new HashMap<>();
							// The number is normalized before the lookup, and both the cache entry
							// and the row use the normalized form.
							number = Functions.normalizeNumber(number); // normalize number
							params.put("NUMBER", number);
							params.put("CONTEXT", context());
							// The lookup runs on its own thread but is joined at once, so this
							// task waits for each new number; an interrupt is ignored and the
							// result is read anyway.
							ThreadGetDataByNumber getDataByNumber = new ThreadGetDataByNumber(params);
							getDataByNumber.start();
							try {
								getDataByNumber.join();
							} catch (InterruptedException ignore) {
							}
							Map<String, Object> result = getDataByNumber.getData();
							carrierInfo = result.get("NumberInfo").toString();
							// replace removes every "\r\n " in the text, not only the trailing
							// one; "A\r\n B\r\n " becomes "AB".
							if (carrierInfo.endsWith("\r\n ")) {
								carrierInfo = carrierInfo.replace("\r\n ", "");
							}
							// spy user?
							if (result.get("MNP_DB") != null) {
								// MNP_DB is parsed as an int, and only the value 1 marks the
								// number; a missing key leaves the flag false.
								int mnpDb = Integer.valueOf(result.get("MNP_DB").toString());

								if (mnpDb == 1) {
									// Спуфинг обнаружен
									isMergedNumber = true;
								}
							}
							// add to map
							numberInfoMap.put(number, new NumberInfo(carrierInfo, isMergedNumber));
						}
						// Rows are added from the background thread while the RecyclerView has no
						// adapter, because fillSmsListview set it to null.
						ItemSmsLog item = new ItemSmsLog(carrierInfo, number, name, text, fullDate, isMergedNumber);
						mRecyclerViewItems.add(item);
						count_sms_inbox++;
						// Sends the number of rows added so far, which onProgressUpdate writes to
						// the bar.
						publishProgress(count_sms_inbox);

					}
				}
			} finally {
				// The cursor is closed on every exit from the loop, whether by cap, cancel, end of
				// data or exception.
				if (c != null) {
					c.close();
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the dialog is ready when setMax is
			// called.
			show_progress_dialog(getString(R.string.wait), getString(R.string.data_loading));
		}

		void show_progress_dialog(String title, String message) {
			// Closes a dialog that is still showing before a new one replaces it.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			progressDialog = new ProgressDialog(ActivitySms.this);
			progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// The dialog can't be dismissed with back or an outside tap, so the Cancel button is
			// the only way to stop loading.
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle(title);
			progressDialog.setMessage(message);
			progressDialog.setProgress(0);
			progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Sets isCancelled, which the inbox loop checks on each iteration. After a
						// cancel, AsyncTask calls onCancelled instead of onPostExecute, so no
						// adapter is attached for that run.
						prepareSms.this.cancel(true);
					}
				});
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Void v) {

			// Ads are inserted before the adapter is created, so the adapter sees the finished
			// list; it keeps the same list object, not a copy.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
			// add ads with uncompleted adapter
			AdUtil.addNativeExpressAds(context(),
				START_AD_POSITION,
				ITEMS_PER_AD,
				mRecyclerViewItems,
				recyclerView);
			// completed adapter
			adapter = new SimpleRecyclerSMSAdapter(mRecyclerViewItems);
			recyclerView.setAdapter(adapter);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// values[0] is the running count of added rows, not the cursor position.
			progressDialog.setProgress(values[0]);
		}
	}

	// context near
	private Context context() {
		// Returns the activity, for use inside anonymous and inner classes, where this means the
		// inner instance.
		return this;
	}

	// адаптер для списка СМС
	private class SimpleRecyclerSMSAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		/**
		 * Refers to the activity's list, passed in the constructor.
		 */
		private final List<Object> mRecyclerViewItems;
		/**
		 * View type for SMS rows; AD_VIEW_TYPE marks ad slots.
		 */
		private static final int MENU_ITEM_VIEW_TYPE = 0;
		private static final int AD_VIEW_TYPE = 1;

		SimpleRecyclerSMSAdapter(List<Object> recyclerViewItems) {
			mRecyclerViewItems = recyclerViewItems;
		}

		//class card contain
		class SmsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

			// цепляем методом связывания
			CardView cardItemLayout;
			TextView number, name, date, text, carrier;
			ImageView icon, spy;
			View fake_view;

			SmsViewHolder(View v) {
				super(v); // листенер должен быть со всем целым итемвью содержащим КАРТОЧКУ
				// The whole item view gets the listener, so a tap anywhere on the card opens the
				// Snackbar.
				v.setOnClickListener(this);

				cardItemLayout = v.findViewById(R.id.cardlist_item_sms);
				number = v.findViewById(R.id.sms_number_new);
				name = v.findViewById(R.id.sms_name);
				date = v.findViewById(R.id.sms_date_new);
				text = v.findViewById(R.id.sms_text_new);
				carrier = v.findViewById(R.id.tv_info_sms_log);
				icon = v.findViewById(R.id.icon_carrier_sms_log);
				spy = v.findViewById(R.id.ab_spy);
				fake_view = v.findViewById(R.id.ab_fake_view);

			}

			/**
			 * Only SMS holders register a click listener, so the item at this position is an
			 * ItemSmsLog. The Snackbar shows the number, and its Call action asks for
			 * READ_PHONE_STATE and CALL_PHONE; only if both are granted does it start ACTION_CALL
			 * with a tel: URI.
			 */
			@Override
			public void onClick(View v) {
				// пока карта элементов что бы брать direct номер
				ItemSmsLog item = (ItemSmsLog) mRecyclerViewItems.get(getAdapterPosition());
				final String number_call = item.getNumber();
				Snackbar.make(cardItemLayout, number_call, Snackbar.LENGTH_LONG)
					.setAction(getString(R.string.call), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Dexter.withActivity(ActivitySms.this)
								.withPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE)
								.withListener(new MultiplePermissionsListener() {
									@Override public void onPermissionsChecked(MultiplePermissionsReport report) {
										if (report.areAllPermissionsGranted()) {
											Intent callIntent = new Intent(Intent.ACTION_CALL);
											callIntent.setData(Uri.parse("tel:" + number_call));
											startActivity(callIntent);
										} else {
											Toast.makeText(context(), getString(R.string.no_access), Toast.LENGTH_SHORT).show();
										}
									}

									// Asks again with no explanation to the user.
									@Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
										token.continuePermissionRequest();
									}
								}).check();
						}
					})
					.setActionTextColor(Color.WHITE)
					.show();
			}
		}

		private class NativeExpressAdViewHolder extends RecyclerView.ViewHolder {

			NativeExpressAdViewHolder(View view) {
				super(view);
			}
		}

		@Override
		public int getItemViewType(int position) {
			// Position 4 gives 0 and 29 gives 25 % 25 = 0, so both are ads; position 10 gives 6,
			// an SMS row. Positions 0 to 3 give negative remainders in Java, such as -4, so they
			// are SMS rows too.
			return (position - START_AD_POSITION) % ITEMS_PER_AD == 0 ? AD_VIEW_TYPE : MENU_ITEM_VIEW_TYPE;
		}

		@Override public int getItemCount() {
			return mRecyclerViewItems.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			RecyclerView.ViewHolder viewHolder;
			// как известно, ads -viewtype= 1
			if (viewType != MENU_ITEM_VIEW_TYPE) {
				View nativeExpressLayoutView = LayoutInflater.from(
					viewGroup.getContext()).inflate(R.layout.native_express_ad_container, viewGroup, false);
				viewHolder = new NativeExpressAdViewHolder(nativeExpressLayoutView);
			} else {
				// Теперь вид инфлейтим!
				View v = LayoutInflater.from(viewGroup.getContext())
					.inflate(R.layout.recyclerlist_item_sms, viewGroup, false);
				viewHolder = new SmsViewHolder(v); // viewHolder -Собственно, создание элемента вместе с контролами.
			}
			return viewHolder;
		}

		/**
		 * Returns the raw element, which may be an ItemSmsLog or an ad entry.
		 */
		Object getItem(int position) {
			return mRecyclerViewItems.get(position);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Привязыыываем!
			int viewType = getItemViewType(position);
			// ad item
			if (viewType != MENU_ITEM_VIEW_TYPE) {
				NativeExpressAdViewHolder nativeExpressHolder =
					(NativeExpressAdViewHolder) holder;
				// The NativeExpressAdViewHolder recycled by the RecyclerView may be a different
				// instance than the one used previously for this position. Clear the
				// NativeExpressAdViewHolder of any subviews in case it has a different
				// AdView associated with it.

				ViewGroup adCardView = (ViewGroup) nativeExpressHolder.itemView;
				if (adCardView.getChildCount() > 0) {
					adCardView.removeAllViews();
				}

				// Insert the Native Express ad into the parent card view.
				adCardView.addView(AdUtil.getNativeExpressAdView(mRecyclerViewItems.get(position)));

			} else {
				// if it as sms log.. we do it like usual
				SmsViewHolder viewHolder_ = (SmsViewHolder) holder;
				// Модель данных!
				ItemSmsLog item_ = (ItemSmsLog) mRecyclerViewItems.get(position);
				viewHolder_.date.setText(item_.getTime());
				viewHolder_.text.setText(item_.getText());
				String name_ = item_.getName();
				String number_ = item_.getNumber();
				viewHolder_.number.setText(number_);
				// A null or empty name shows the unknown label instead.
				if (name_ != null && !name_.isEmpty()) {
					viewHolder_.name.setText(name_);
				} else {
					viewHolder_.name.setText(getString(R.string.neizvestno));
				}
				String carrier_ = item_.getCarrier();
				viewHolder_.carrier.setText(carrier_);
				// icon
				viewHolder_.icon.setImageResource(Functions.returnIconCarrier(carrier_, context()));
				if (item_.getIsMergedNumber()) {
					viewHolder_.spy.setImageDrawable(new IconicsDrawable(context())
						.icon(FontAwesome.Icon.faw_user_secret)
						.color(Functions.getThemeColor(context(), false))
						.sizeDp(Functions.DP_SPY_SIZE));
					viewHolder_.fake_view.setVisibility(View.VISIBLE);
				} else {
					// Resets both the icon and fake_view, so a recycled holder does not keep the
					// spy mark of the row it showed before.
					viewHolder_.spy.setImageDrawable(ContextCompat.getDrawable(context(), R.drawable.empty));
					viewHolder_.fake_view.setVisibility(View.GONE);
				}
			}

		}

	}

}
