/*
 * Checks that FuseSystem answers with the values set on Robolectric's telephony shadow and on the
 * build, that LaunchUrl starts an ACTION_VIEW intent for the address, and that FileCheck reports
 * no expansion files.
 */
package com.lorvibex.fuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.lorvibex.fuse.download.FileCheck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class SystemTest
{
	@Test
	public void systemInfoGivesTheDevicesValuesAndLaunchesUrls()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setDeviceId("356938035643809");
		phone.setLine1Number("+46701234567");
		phone.setSimCountryIso("se");
		phone.setSimOperatorName("Telia");
		FuseSystem system = new FuseSystem(activity);
		assertEquals("356938035643809", system.GetIMEI());
		assertEquals("+46701234567", system.GetPhoneNr());
		assertEquals("se", system.GetCountryCode());
		assertEquals("Telia", system.GetOperatorName());
		assertEquals("35", system.GetPlatformVersion());
		// The model is whatever Build.MODEL holds in the run, not a fixed string.
		assertEquals(android.os.Build.MODEL, system.GetModelName());

		system.LaunchUrl("http://example.com/tanks");
		// getNextStartedActivity gives the intent that the activity started; Robolectric only
		// records it, so no browser opens.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.com/tanks", intent.getDataString());
	}

	@Test
	public void expansionFilesAreNotDeliveredWhileTheObbIsAbsent()
	{
		// No OBB is present in the test environment, so the check must answer false.
		assertFalse(FileCheck.expansionFilesDelivered());
	}
}
