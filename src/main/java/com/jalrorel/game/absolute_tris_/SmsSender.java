/*
 * Sends a text message and blocks the caller until the system reports a result or the timeout
 * ends. The text is split into parts, every part gets the same sent broadcast, and a receiver
 * registered just for this call counts the replies. resultCode 0 means still waiting, 1 that every
 * part was reported OK, and 2 that some part failed.
 */
package com.jalrorel.game.absolute_tris_;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.telephony.gsm.SmsManager;

import java.util.ArrayList;

public final class SmsSender extends BroadcastReceiver
{
	private static String sentAction = "SMS_SENT";
	private static long sentTimeout = 30000L;

	private volatile int resultCode=0;
	private volatile int partCount=0;


	public static boolean sendSms( String address, String text )
	{
		boolean result=false;

		SmsSender sender = new SmsSender();
		AppCtrl.context.registerReceiver( sender, new IntentFilter(sentAction) );
		try
		{
			ArrayList<PendingIntent> intents=null;

			PendingIntent itSent = PendingIntent.getBroadcast(
					AppCtrl.context,0,
					new Intent(sentAction),0
			);

			SmsManager smsManager = SmsManager.getDefault();

			// Send it

			ArrayList<String> parts=null;

			parts = smsManager.divideMessage( text );
			// Set before sending so the receiver can count down one OK per part; with 3 parts, the
			// third OK sets resultCode to 1.
			sender.partCount = parts.size();

			intents = new ArrayList<PendingIntent>();

			// One intent per part so we get a callback for each
			for (int i=0;i<sender.partCount;i++)
			{
				intents.add( itSent );
			}

			smsManager.sendMultipartTextMessage(address,null,parts,intents,null);


			// Busy-waits on the calling thread until a result broadcast arrives, for at most
			// sentTimeout ms; with none by then, the message counts as not sent.
			long end = System.currentTimeMillis() + sentTimeout;
			while(sender.resultCode==0 && System.currentTimeMillis() < end)
			{
				SystemClock.sleep(40);
			}


			result = sender.resultCode==1;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// Runs on success, timeout and exception alike, so the receiver never outlives the
			// call.
			AppCtrl.context.unregisterReceiver(sender);
		}

		return (result);
	}


	@Override
	public final void onReceive(Context context, Intent intent)
	{
		synchronized(this)
		{
			switch(getResultCode())
			{
				case Activity.RESULT_OK:
				{
					partCount--;
					if ( partCount<=0 )
					{
						resultCode = 1;
					}
				}
				break;

				// Any non-OK report marks the whole message failed, whatever the other parts
				// report.
				default:
				{
					resultCode = 2;
				}
				break;
			}
		}
	}


}
