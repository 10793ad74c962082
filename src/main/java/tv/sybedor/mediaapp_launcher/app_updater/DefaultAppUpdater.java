/*
 * Switches the launcher between its native default app package and a package chosen and stored on
 * file, updating MediaAppPackage, the default-app resources and the title. Both switching methods
 * do nothing unless LauncherApp.isSmotreshka() returns true, and SetActivity must be called first.
 */
package tv.sybedor.mediaapp_launcher.app_updater;

import java.util.ArrayList;

import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.MainActivity;
import tv.sybedor.mediaapp_launcher.MediaAppPackage;
import tv.dorlanex.R;

public class DefaultAppUpdater {

    private MainActivity m_activity;
    /**
     * Shared by all instances; the static accessors below lock on the class.
     */
    private static String NATIVE_DEFAULT_APP_PACKAGE_ID = "";

    private String m_defaultAppLabel = "";

    public static synchronized void SetNativeDefaultAppPackageId(String nativeDefaultPackageId){
        NATIVE_DEFAULT_APP_PACKAGE_ID = nativeDefaultPackageId;
    }

    public static synchronized String GetNativeDefaultAppPackageId(){
        return NATIVE_DEFAULT_APP_PACKAGE_ID;
    }

    public static synchronized boolean IsNativePackageDefaultApp(){
        return MediaAppPackage.GetPackageName().equals(NATIVE_DEFAULT_APP_PACKAGE_ID);
    }

    public void SetActivity(MainActivity activity){
        m_activity = activity;
    }

    public String GetLabel(){
        return m_defaultAppLabel;
    }

    /**
     * Clears the label and points MediaAppPackage back at the native id before resetting resources
     * and title.
     */
    public void ResetToNativeLauncherPackageId(){

        if(!LauncherApp.isSmotreshka()){
            return;
        }

        m_defaultAppLabel = "";

        MediaAppPackage.SetPackageName(NATIVE_DEFAULT_APP_PACKAGE_ID);
        m_activity.getDefaultAppResourceCreator().ResetResources();
        m_activity.setNewTitle(m_activity.getString(R.string.title));
    }

    /**
     * The file data is read as a package name plus an optional label; an empty list or an empty
     * package name leaves everything as it is. Choosing the native package clears the label and
     * resets the resources instead of setting them.
     */
    public void SetDefaultApp(){

        if(!LauncherApp.isSmotreshka()){
            return;
        }

        ArrayList<String> data = DefaultAppData.readPackageNameAndLabelFromFile(m_activity);

        if(data.size() < 1){
            return;
        }

        if(data.get(0).isEmpty()){
            return;
        }

        final String defaultAppPackageName = data.get(0);
        MediaAppPackage.SetPackageName(defaultAppPackageName);

        if(defaultAppPackageName.equals(NATIVE_DEFAULT_APP_PACKAGE_ID)){
            m_defaultAppLabel = "";
            m_activity.getDefaultAppResourceCreator().ResetResources();
        }
        else{
            // The label is taken only when exactly two entries were read.
            m_defaultAppLabel = data.size() == 2 ? data.get(1) : "";

            m_activity.getDefaultAppResourceCreator().SetResources();
        }

        m_activity.setNewTitle(m_activity.getString(R.string.title));
    }
}
