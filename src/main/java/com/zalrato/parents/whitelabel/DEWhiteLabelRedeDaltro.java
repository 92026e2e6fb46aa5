/*
 * Customises the default white label's menus: it hides or forces some shortcuts, wires four custom
 * shortcuts and a classroom link, and repurposes the bottom-right tile by login role.
 * openDocumentByTitle is the shared path for several shortcuts: it asks the gateway for the
 * document list, picks entries by exact title and opens each one by mime type, downloading the
 * file when needed. The bottom-right tile's label in setupMainMenu, its target in
 * handleMainMenuClick and its badge in handleMainMenuNotificationUpdate all branch on the same
 * DEMenuUpdates flags, so they must change together. showCustomPopups uses a date stored under
 * LAST_INVOICE_MESSAGE to limit the payment reminder to one check per day.
 */
package com.zalrato.parents.whitelabel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCallerFileGet;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.views.DETextView;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DEServiceGenericResponsible;
import com.zalrato.parents.models.DEMenuUpdates;
import com.zalrato.parents.views.DEDocumentsView;
import com.zalrato.parents.views.DEEmbedUI5;
import com.zalrato.parents.views.DENotificationContactListView;
import com.zalrato.parents.views.DETextDocumentView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DEWhiteLabelRedeDaltro extends DEWhiteLabelDefault
{
	/**
	 * Preference key holding the date string of the last day the payment reminder was checked.
	 */
	public static String LAST_INVOICE_MESSAGE = "lastInvoiceMessage";
	
	public DEWhiteLabelRedeDaltro()
	{		
	}
	
	@Override
	public void setupShortcutMenu(Activity activity, DEMenuUpdates menuUpdates)
	{
		// The base setup runs first and these lines then override it: texts, financial and
		// documents are hidden, and report card is shown even when isReportCardEnabled is false.
		super.setupShortcutMenu(activity, menuUpdates);
		activity.findViewById(R.id.shortcut_texts).setVisibility(View.GONE);
		activity.findViewById(R.id.shortcut_text_separator).setVisibility(View.GONE);
		activity.findViewById(R.id.shortcut_financial).setVisibility(View.GONE);
		activity.findViewById(R.id.shortcut_financial_separator).setVisibility(View.GONE);
		activity.findViewById(R.id.shortcut_reportcard).setVisibility(View.VISIBLE);
		activity.findViewById(R.id.shortcut_reportcard_separator).setVisibility(View.VISIBLE);
		activity.findViewById(R.id.documents).setVisibility(View.GONE);
		activity.findViewById(R.id.documents_separator).setVisibility(View.GONE);
	}
	
	@Override
	public Intent getDocumentsIntent(Activity activity)
	{
		// Opens the contact list instead of a documents screen, with fixed send permissions for a
		// non-student login and the channel name passed as openChannelByName.
		Intent intent = new Intent(activity, DENotificationContactListView.class);
		intent.putExtra("isStudentLogin", false);
		intent.putExtra("enable.send", true);
		intent.putExtra("enable.send.audio", true);
		intent.putExtra("notification.send.student", true);
		intent.putExtra("openChannelByName", "Documenta\u00e7\u00e3o");
		return intent;
	}	
	
	/**
	 * The lookup is asynchronous: nothing opens until the gateway answers, and a title with no
	 * match does nothing.
	 */
	protected void openDocumentByTitle(Activity activity, String documentTitle)
	{
		new DEServiceGenericResponsible(activity)
		{
			@Override
			public void fillServiceParameters() throws JSONException
			{
				// The request targets the responsible class's getDocuments method at the base
				// gateway address.
				serviceAddress = DEConnectionManager.getBaseGatewayAddress() + "services/gateway.php";
				serviceClassName = "responsible";
				serviceMethodName = "getDocuments";
			}
			
			@Override
			public void onResponseOk(JSONObject jsonResponseObject) throws JSONException 
			{
				if (jsonResponseObject.has("data"))
				{
					// Expects the list nested as data.data; a response without the outer data key
					// is ignored, while a missing inner key makes getJSONObject or getJSONArray
					// throw JSONException.
					JSONArray jsonPosts = jsonResponseObject.getJSONObject("data").getJSONArray("data");
					
					// The loop does not stop after a match, so every post whose title equals
					// documentTitle exactly is opened in turn.
					for (int p = 0; p < jsonPosts.length(); p++)
					{
						JSONObject jsonPost = jsonPosts.getJSONObject(p);
						String title = jsonPost.getString("title"); 
						
						if (title != null && title.equals(documentTitle))
						{
							String mimeType = jsonPost.getString("mimeType");
							
							// Example: html/link goes to the browser, text/plain goes to the text
							// view, and anything else, such as application/pdf or image/png, is
							// treated as a file.
							switch (mimeType)
							{
								case "html/link":
									String documentLink = jsonPost.getString("documentLink");
									Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse(documentLink));
									activity.startActivity( browse );
									break;
									
								case "text/plain":
									Intent intent = new Intent(activity, DETextDocumentView.class);
									intent.putExtra("textContent", jsonPost.getString("documentText"));
									activity.startActivity(intent);
									break;
									
									default:
									{
										String fileName = jsonPost.getString("fileName");
										final String documentURL = jsonPost.getString("documentURL");
										// The local download location is created first; if the
										// file already exists there, it is opened directly and no
										// download is made.
										final File file = DEFileManager.doCreateDownloadFile(activity, fileName, mimeType);
										
										if (file.exists())
										{
											// Only the substring pdf is checked, so any other mime
											// type is shown as an image.
											if (mimeType.contains("pdf"))
												DEDocumentsView.openPDF(activity, file);
											else
											{
												DEImage image = new DEImage();
												image.loadImageIfExists(file, DEImage.IMAGE_RESOLUTION_BIG);
												image.showInImageViewer(activity, "com.zalrato.parents.desenvolver");
											}
										}
										else
										{
											// The toast announces the download; the document opens
											// from onServiceFinished once the file has arrived.
											Toast.makeText(activity, R.string.msg_downloading_file, Toast.LENGTH_SHORT).show();										
											
											new DEServiceCallerFileGet(activity, documentURL, file)
											{
												@Override
												public void onServiceFinished(DEServiceResponse response, JSONObject responseObject) throws Exception
												{
													// The PDF branch opens the file returned by
													// getDownloadedFile, while the image branch loads
													// from the file created before the download.
													if (mimeType.contains("pdf"))
														DEDocumentsView.openPDF(activity, getDownloadedFile().getFile());
													else
													{
														DEImage image = new DEImage();
														image.loadImageIfExists(file, DEImage.IMAGE_RESOLUTION_BIG);
														image.showInImageViewer(activity, "com.zalrato.parents.desenvolver");
													}
												}
												
												@Override
												public JSONObject getInputServiceParameter() throws Exception
												{
													// No JSON input is sent; the caller already holds
													// the URL and the target file.
													return null;
												}
											}.doExecute();
										}
									}
									break;
							}
						}
					}
				}
			}
		}.doExecute();
	}
	
	protected void openStudentBadge(Activity activity)
	{
		// Uses a fixed title, so it opens something only if a document with exactly that title
		// exists.
		openDocumentByTitle(activity, "Carteirinha do Aluno");
	}
	
	@Override
	public void setupMainMenu(Activity activity, DEMenuUpdates menuUpdates)
	{
		super.setupMainMenu(activity, menuUpdates);
		((ImageView)activity.findViewById(R.id.imageExtras)).setBackgroundColor(0);

		// The classroom shortcut is forced visible and opens a fixed web address in the browser
		// through ACTION_VIEW.
		activity.findViewById(R.id.shortcut_classroom).setVisibility(View.VISIBLE);
		activity.findViewById(R.id.shortcut_classroom_separator).setVisibility(View.VISIBLE);

		((LinearLayout)activity.findViewById(R.id.shortcut_classroom)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ead.schoolnet.example"));
				view.getContext().startActivity(browse);
			}
		});
		
		((LinearLayout)activity.findViewById(R.id.customShortcut1)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The handlers capture the activity passed to setupMainMenu and act on it, not on
				// the clicked view's context.
				openStudentBadge(activity);
			}
		});

		((LinearLayout)activity.findViewById(R.id.customShortcut2)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				openDocumentByTitle(activity, "Grade de Hor\u00e1rios do Aluno");
			}
		});
		
		((LinearLayout)activity.findViewById(R.id.customShortcut3)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The qualified super calls DEWhiteLabelDefault's getDocumentsIntent, bypassing
				// this class's override that opens the contact list.
				Intent intent = DEWhiteLabelRedeDaltro.super.getDocumentsIntent(activity);
				activity.startActivity(intent);
			}
		});
		
		((LinearLayout)activity.findViewById(R.id.customShortcut4)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				openDocumentByTitle(activity, "Loja");
			}
		});
		
		// Financial responsible takes precedence over student login, matching the order in
		// handleMainMenuClick; an account with both flags shows the financial tile.
		if (menuUpdates.isFinancialResponsible())
		{
			((DETextView)activity.findViewById(R.id.titleBottomRight)).setText(R.string.menu_finacial);
			((ImageView)activity.findViewById(R.id.imageBottomRight)).setImageResource(R.drawable.ic_main_financial);
		}
		else if (menuUpdates.isStudentLogin())
		{
			((DETextView)activity.findViewById(R.id.titleBottomRight)).setText(R.string.title_report_card);
			((ImageView)activity.findViewById(R.id.imageBottomRight)).setImageResource(R.drawable.ic_main_report_card);
		}
		else
		{
			((DETextView)activity.findViewById(R.id.titleBottomRight)).setText(R.string.documents);
			((ImageView)activity.findViewById(R.id.imageBottomRight)).setImageResource(R.drawable.ic_main_documents);
		}
	}

	@Override
	public Intent handleMainMenuClick(Activity activity, int menu, DEMenuUpdates menuUpdates)
	{		
		// Only the bottom-right tile is customised; every other id goes to the factory's default
		// white label rather than to super.
		if (menu == R.id.menuBottomRight)
		{
			if (menuUpdates.isFinancialResponsible())
			{
				Intent intent = new Intent(activity, DEEmbedUI5.class);
				intent.putExtra("initialView", "sophiaFinancial");
				return intent;
			}
					
			if (menuUpdates.isStudentLogin())
			{
				Intent intent = new Intent(activity, DEEmbedUI5.class);
				intent.putExtra("initialView", "reportCard");
				return intent;
			}
			else
			{
				// Logins that are neither financial nor student get the contact list with the same
				// channel name extra as getDocumentsIntent, but with permissions taken from
				// DEMenuUpdates.
				Intent intent = new Intent(activity, DENotificationContactListView.class);
				intent.putExtra("isStudentLogin", menuUpdates.isStudentLogin());
				intent.putExtra("enable.send", menuUpdates.isEnableSendNotification());
				intent.putExtra("enable.send.audio", menuUpdates.isEnableSendAudio());
				intent.putExtra("notification.send.student", menuUpdates.isEnableNotificationSendStudent());
				intent.putExtra("openChannelByName", "Documenta\u00e7\u00e3o");
				return intent;
			}
		}
		
		return DEWhiteLabelFactory.getWhiteLabelDefault().handleMainMenuClick(activity, menu, menuUpdates);
	}	
	
	@Override
	public void handleMainMenuNotificationUpdate(Activity activity, DEMenuUpdates menuUpdates)
	{
		// super sets the badges first; the bottom-right badge is then replaced, and non-student
		// logins get 0, which clears any count set earlier.
		super.handleMainMenuNotificationUpdate(activity, menuUpdates);

		if (menuUpdates.isStudentLogin())
			setNotificationUpdate((DETextView)activity.findViewById(R.id.notificationBottomRight), menuUpdates.getReportCardCount());
		else
			setNotificationUpdate((DETextView)activity.findViewById(R.id.notificationBottomRight), 0);
	}
	
	@Override
	public boolean showCustomPopups(Activity activity, DEMenuUpdates menuUpdates)
	{
		// Any exception in the block, whether from the preference read, the due date or the
		// dialog, is swallowed and the method returns false.
		try
		{
			if (menuUpdates.isFinancialResponsible())
			{
				String lastInvoiceMessage = DEUserPreferences.getString(activity, LAST_INVOICE_MESSAGE);
				DEDate date = new DEDate();
				String today = date.toString();
	
				// Comparing date strings limits the popup to one check per day; if the stored
				// value equals today's DEDate string, nothing happens.
				if (!lastInvoiceMessage.equals(today))
				{
					// Stored before the message is chosen, so if the due date is more than three
					// days away or a later step throws, today's check is still used up.
					DEUserPreferences.setString(activity, LAST_INVOICE_MESSAGE, today);
					
					String nextDueDate = menuUpdates.getNextDueDate().toString();
					
					AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
					alertDialog.setTitle(activity.getResources().getString(R.string.payment_alert_title));
					alertDialog.setCancelable(true);
					
			    	// define o botao do alerta
			    	alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
					{			
						// The cancel button only dismisses the dialog.
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
					
			    	alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getResources().getString(R.string.invoice_pay), new DialogInterface.OnClickListener()
					{			
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Pay opens the embedded financial view, the same target the
							// bottom-right tile uses for financial responsibles.
							Intent intent = new Intent(activity, DEEmbedUI5.class);
							intent.putExtra("initialView", "sophiaFinancial");
							activity.startActivity(intent);
						}
					});
			    	
			    	String message = "";
			    	
			    	// Walks the date forward one day at a time, with a message each for due today,
			    	// tomorrow, in two days or in three days; example: a due date equal to today
			    	// after two doNextDay calls gives payment_due_2_day.
			    	if (nextDueDate.equals(today))
			    	{
			    		message = activity.getResources().getString(R.string.payment_due_today);
			    	}
			    	else
			    	{
			    		date.doNextDay();
			    		if (date.toString().equals(nextDueDate))
			    			message = activity.getResources().getString(R.string.payment_due_tomorrow);
			    		else
			    		{
			    			date.doNextDay();
				    		if (date.toString().equals(nextDueDate))
				    			message = activity.getResources().getString(R.string.payment_due_2_day);
				    		else
				    		{
				    			date.doNextDay();
					    		if (date.toString().equals(nextDueDate))
					    			message = activity.getResources().getString(R.string.payment_due_3_day);
				    		}
			    		}
			    	}
			    	
			    	// An empty message means the due date is neither today nor within the next
			    	// three days, so no dialog is shown and false is returned.
			    	if (!message.isEmpty())
			    	{
				    	alertDialog.setMessage(message);
				    	alertDialog.show();
				    	
				    	// Returns true only when the dialog was actually shown.
				    	return true;
			    	}
				}
			}
		}
		catch (Exception e)
		{
		}
		
		return false;
	}	
}
