/*
 * The start command (see README): opens MainActivity under Robolectric, types each sentence from
 * -Dsentences ("|" between them) into quick add, presses "إضافة", then prints the screen's text
 * and writes a screenshot. Its name keeps it out of the plain test run.
 */
package com.zalvarex.timeexpenses;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Drives the real activity and reads back what it renders. find walks the view tree depth first
 * and returns the first view of the requested type whose text matches, so the quick-add box is
 * whichever EditText comes first in tree order, and the button is found by its exact label. Every
 * sentence is entered before the main looper is idled once, so work posted by the clicks runs
 * before the screen is read. collect then gathers the labels in the same tree order, and the
 * scroll content is drawn to a bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist and are
        // laid out before they are searched or measured.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // The split takes a regex, so the bar must be escaped. With no property, the default empty
        // string splits into one empty piece, which the blank check skips. For "a||b", the empty
        // middle piece is skipped too.
        for (String sentence : System.getProperty("sentences", "").split("\\|")) {
            if (sentence.trim().isEmpty()) continue;
            find(root, EditText.class, null).setText(sentence);
            find(root, Button.class, "إضافة").performClick();
        }
        ShadowLooper.idleMainLooper();
        StringBuilder screen = new StringBuilder();
        collect(root, screen);
        System.out.println(screen);

        // The scroll view's child holds the whole screen, also what lies below the fold.
        View content = ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // The bitmap is sized from the laid-out content view. A new ARGB_8888 bitmap starts
        // transparent, so it is filled with white before the view draws over it.
        Bitmap shot = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        canvas.drawColor(0xFFFFFFFF);
        content.draw(canvas);
        // The path is relative to the working directory, so it is made absolute for the printed
        // line.
        File file = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    /**
     * Pre-order search: a view that matches wins over its own children. A null text accepts any
     * instance of the type. contentEquals compares characters, so styled text matches a plain
     * string. Returns null when nothing in the subtree matches.
     */
    static <T extends TextView> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Appends one line per non-empty label in tree order. Buttons are TextViews and are included,
     * but EditTexts are skipped so typed input is not printed back.
     */
    static void collect(View view, StringBuilder out) {
        if (view instanceof TextView && !(view instanceof EditText)) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) out.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
