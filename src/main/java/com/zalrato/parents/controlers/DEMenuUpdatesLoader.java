/*
 * Fetches main-menu updates for the responsible, sending the register code, the calendar format
 * version and the push-notification device type and token. On a good response it loads the menu
 * state, schedules alarms and may start a download of the school image. The image is fetched when
 * the stored image number differs from the response or the file is missing. The state is then
 * saved as JSON under "MENU_UPDATES" in user preferences. getSavedMenuUpdates reads that key back,
 * so the last successful state is available without a network call.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;
import android.content.Context;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.database.DEDatabaseParents;
import com.zalrato.parents.models.DELogin;
import com.zalrato.parents.models.DEMenuUpdates;

import org.json.JSONObject;

public class DEMenuUpdatesLoader extends DEServiceCaller
{
    /**
     * One instance is reused: each good response is loaded into it, and getMenuUpdates returns it.
     */
    private final DEMenuUpdates menuUpdates = new DEMenuUpdates();

    public DEMenuUpdatesLoader(Activity context)
    {
        super(context, "responsible", "getMainMenuUpdates");
    }

    /**
     * The menu state last saved under "MENU_UPDATES", or an empty one when none is saved yet or it
     * can't be read.
     */
    public static DEMenuUpdates getSavedMenuUpdates(Context context)
    {
        try
        {
            DEMenuUpdates saved = new DEMenuUpdates();
            String menu = DEUserPreferences.getString(context, "MENU_UPDATES");
            // An absent or empty preference yields a default DEMenuUpdates instead of a JSON parse
            // error; a malformed value is caught below and also yields a default.
            if (menu != null && !menu.isEmpty())
                saved.load(new JSONObject(menu));
            return saved;
        }
        catch (Exception e)
        {
            new DEBug("DEMenuUpdatesLoader", "getSavedMenuUpdates", e).doReportBug();
            return new DEMenuUpdates();
        }
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception
    {
        JSONObject parameter = new JSONObject();

        parameter.put("registerCode", this.getRegisterCode());

        //region format of the calendar
        parameter.put("calendarVersion", "2.0");
        //endregion

        //region push notifications
        parameter.put("pushDeviceType", DELogin.getDeviceType());
        // The token is read from preferences on every request, so whatever is stored at send time
        // is what the server receives.
        parameter.put("pushDeviceToken", DEUserPreferences.getMessagingToken(activity));
        //endregion

        return parameter;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject data) throws Exception
    {
        menuUpdates.setServiceResponse(response);

        if(response.isResponseOk())
        {
            // A good response must carry a "data" object; if it does not, getJSONObject throws and
            // nothing after it runs, including the preference save.
            menuUpdates.load(data.getJSONObject("data"));

            try
            {
                //region set app alarms
                menuUpdates.setAndroidAlarms(activity);
                //endregion
            }
            catch (Exception e)
            {
                //region ignore without reporting
                //do nothing
                //endregion
            }

            //region set school photo
            DEDatabaseParents db = new DEDatabaseParents(activity);
            // Example: if the stored image number equals the response id but the file was deleted,
            // the second test is still true and the download is started.
            if(!db.getImageNo().equals(menuUpdates.getIdSchoolImage()) || !DESchoolImageHelper.imageFileExists())
            {
                // An empty URL skips the download even when the stored image is outdated or
                // missing.
                if(!menuUpdates.getSchoolMediaURL().isEmpty())
                {
                    DEImage image = new DEImage();
                    image.setIdMedia(1L);//escudo da escola

                    DEServiceCallerURLImageGet serviceCaller = new DEServiceCallerURLImageGet(activity, image, menuUpdates.getSchoolMediaURL());
                    serviceCaller.doExecute();
                }
            }
            //endregion

            DEUserPreferences.setString(activity, "MENU_UPDATES", menuUpdates.save().toString());
        }
    }

    //region Getters and Seters
    public DEMenuUpdates getMenuUpdates()
    {
        return menuUpdates;
    }
    //endregion
}
