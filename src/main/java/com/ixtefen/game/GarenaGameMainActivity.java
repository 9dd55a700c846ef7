/*
 * Unity host activity that forwards messages into Unity only while a player activity exists and
 * this one is not being destroyed. It passes activity results to the file and share helpers after
 * the base class has handled them.
 */
package com.ixtefen.game;

import android.content.Intent;

import com.ixtefen.gmsdkunity.ShareDelegate;
import com.ixtefen.gmsdkunity.utils.FileUtils;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class GarenaGameMainActivity extends UnityPlayerActivity
{
	private static boolean _IsDestroying = false;

	public static boolean IsDestroying()
	{
		return _IsDestroying;
	}

	public static void ToUnity(String gameObjectName, String methodName, String parameter)
	{
		if (null == UnityPlayer.currentActivity)
		{
			return;
		}

		if (IsDestroying())
		{
			return;
		}

		UnityPlayer.UnitySendMessage(gameObjectName, methodName, parameter);
	}

	@Override
	protected void onDestroy()
	{
		// Set before super so that ToUnity calls made during teardown are dropped.
		_IsDestroying = true;

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		FileUtils.onActivityResult(requestCode, resultCode, data);
		ShareDelegate.onActivityResult(requestCode, resultCode, data);
	}
}
