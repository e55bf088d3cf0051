/*
 * Static factories that build the plain views a card is made of: a 25 sp title, a 15 sp subtitle,
 * a full-width card with a shadow and rounded corners, and a vertical full-width layout to put
 * inside it.
 */
package xzr.La.systemtoolbox.ui;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import xzr.La.systemtoolbox.modules.java.EmptyInterface;

public class StandardCard implements EmptyInterface{
    public static TextView title(Context context){
        TextView textView = new TextView(context);
        textView.setTextSize(25);
        return textView;
    }
    public static TextView subtitle(Context context){
        TextView textView = new TextView(context);
        textView.setTextSize(15);
        return textView;
    }
    public static CardView cardView(Context context){
        // Margins, elevation and radius are pixel values, and compat padding reserves space inside
        // the card for its shadow so content does not sit under it.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(50,20,50,30);
        CardView cardView = new CardView(context);
        cardView.setCardElevation(20);
        cardView.setRadius(15);
        cardView.setUseCompatPadding(true);
        cardView.setLayoutParams(layoutParams);
        return cardView;
    }
    public static LinearLayout layout(Context context){
        // Children stack top to bottom, width matching the parent and height wrapping the content,
        // with 30 px on every side.
        LinearLayout linearLayout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(30,30,30,30);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        return linearLayout;
    }
}
