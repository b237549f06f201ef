/*
 * Keeps an XMPP login alive by polling from a background thread in an unbound service. onCreate
 * reads the stored credentials once. Each onStartCommand sets isRunning and starts a thread
 * running OpenfireConnection. Every 10 seconds that thread asks the application object to open the
 * XMPP connection, but only if both credentials are non-empty and Utils reports connectivity.
 * onDestroy clears isRunning and interrupts the thread so the loop ends.
 */
package com.norrorel.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.norrorel.LeoForceApplication;
import com.norrorel.utils.Utils;

public class OpenFireConnection extends Service
{
	
	private String userName = "";
	private String password = "";
	private String androidID = "";
	/**
	 * Volatile so the polling thread sees the false written by onDestroy on another thread.
	 */
	private volatile boolean isRunning = false;
	/**
	 * Static, so threadInteruppt can reach the most recently started thread without a service
	 * instance.
	 */
	private static Thread openfireConnection;
	public static long waitTime = 5000;
	
	
	@Override
	@Nullable
	public IBinder onBind(Intent intent) {
		
		return null;
	}
	/**
	    * This method is used to interrupt the thread.
	    * 
	    */
	public static void threadInteruppt() 
	{
	      if (openfireConnection != null) 
	      {
	    	  openfireConnection.interrupt();
	      }
	}
	@Override
	public void onDestroy() 
	{
		isRunning = false;
	    	threadInteruppt();
	    	if (openfireConnection != null) 
	    	{
	    		openfireConnection = null;
	    	}
	    	super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		isRunning = true;
		// Each start command creates another thread and overwrites the static reference; all
		// threads read the same isRunning, so onDestroy stops every one at its next check.
		openfireConnection = new Thread(new OpenfireConnection());
		openfireConnection.start();
		// START_STICKY asks the system to recreate the service after it is killed, which runs this
		// method again and starts a new thread.
		return START_STICKY;
	}
	
	@Override
	public void onCreate() 
	{
		// Credentials are read only here, so a later change in preferences takes effect after the
		// service is recreated.
		userName = Utils.getStringPref(OpenFireConnection.this, "userName");  
		password = Utils.getStringPref(OpenFireConnection.this, "userPassword");  
		super.onCreate();
	}
	
	private class OpenfireConnection implements Runnable 
	{
		
	    @Override
	    public void run()
	    {
	        while (isRunning)
	        {
	            try 
	            {
	                synchronized (this) 
	                {
	                	// Sleeping first delays the first attempt by 10 seconds; an interrupt
	                	// during the sleep lands in the catch, and the loop then checks isRunning
	                	// again.
	                	Thread.sleep(10000);
	                	System.out.println("connecton ######## userName  " + userName);
	                	if(!userName.equalsIgnoreCase("") && !password.equalsIgnoreCase(""))
	                	{
	                		boolean isConnected = Utils.isConnected(OpenFireConnection.this);
	                		if(isConnected)
	                		{
	                			LeoForceApplication.getAppContxt().openXMPPConnection(userName,password);
	                		}
	                		
	                	}
						
	                }
	            } 
	            catch (InterruptedException e) 
	            {
	                e.printStackTrace();
	            }
	            catch (Exception e) 
	            {
					e.printStackTrace();
				}
	        }
	    }
	}


}
