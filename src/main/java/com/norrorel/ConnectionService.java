/*
 * Opens the user's XMPP connection when the service is created. onCreate reads the saved user name
 * and password and starts GetConnection. That task closes any connection held statically by
 * LeoForceApplication and opens a new one. onHandleIntent only logs, so the work follows service
 * creation rather than each delivered intent.
 */
package com.norrorel;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.norrorel.utils.Utils;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

public class ConnectionService extends IntentService {

    public ConnectionService()
    {
        super("ConnectionService");
    }

    @Override
    public void onCreate() {
        LeoForceApplication.getAppContxt();
        String uName=Utils.getStringPref(this, "userName");
        String uPass=Utils.getStringPref(this, "userPassword");
        // The task runs on AsyncTask's executor, not on the IntentService worker thread, and it is
        // started before super.onCreate.
        new GetConnection(uName,uPass).execute();
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        System.out.println("ConnectionService onHandleIntent");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    private class GetConnection extends AsyncTask<Void, Void, Void>
    {
        String uNanme;
        String uPasword;
        GetConnection(String uname, String upass)
        {
            uNanme=uname ;
            uPasword = upass;
        }

        @Override
        protected Void doInBackground(Void... param) {
            try
            {
                // The old connection is disconnected, and both the connection and the chat are
                // nulled before reconnecting, so no chat refers to a closed connection.
                if(LeoForceApplication.connecton!=null)
                {
                    LeoForceApplication.connecton.disconnect();
                    LeoForceApplication.connecton=null;
                    LeoForceApplication.chat=null;
                }
                LeoForceApplication.getAppContxt().openXMPPConnection(uNanme, uPasword);
            }
            catch (XMPPException e)
            {
                // Each failure is only printed; no retry follows, and the task returns normally.
                System.out.println("Exception ***"+e.getMessage());
                e.printStackTrace();
            }
            catch (SmackException e)
            {
                System.out.println("Exception ***"+e.getMessage());
                e.printStackTrace();
            }
            catch (IOException e)
            {
                System.out.println("Exception ***"+e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

    }



}
