package com.eldevan.djkupujapuja;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README): starts the screen that -Dscreen names as the phone would, plays the
 * phone's part for the services that the app starts, then prints the texts on the screen and
 * writes a PNG of it under target/. The test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen
{
	@Test
	public void start() throws Exception
	{
		String name = System.getProperty("screen", "Audioplayer_1601882929_276b91f0e8");
		Activity activity = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + name)
			.asSubclass(Activity.class)).setup().get();
		new Phone().run();
		View screen = activity.getWindow().getDecorView();
		print(screen);
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File file = new File("target", name + ".png");
		try (OutputStream out = new FileOutputStream(file))
		{
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + file.getAbsolutePath());
	}

	private static void print(View view)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
