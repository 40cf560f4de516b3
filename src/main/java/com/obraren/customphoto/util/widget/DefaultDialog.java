/*
 * Builds a themed dialog from the widget_face_dialog layout, showing a title, an optional message
 * and at most one button. Callers chain the Builder setters, which only record values, then call
 * create(), which inflates the layout and applies those values to it. No view is touched before
 * create() runs.
 */
package com.obraren.customphoto.util.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obraren.customphoto.R;

/**
 * Both constructors pass straight to the platform Dialog; the Builder uses the themed one with
 * R.style.DefaultDialog.
 */
public class DefaultDialog extends Dialog {

   public DefaultDialog(Context context) {
      super(context);
   }

   public DefaultDialog(Context context, int theme) {
      super(context, theme);
   }


   /**
    * Holds the text and listener for one dialog. Any value never set stays null, and create()
    * reacts to null differently per field.
    */
   public static class Builder {

      private Context context;

      private String message;

      private String title;

      private String negative;

      /**
       * Called with the built dialog and DialogInterface.BUTTON_NEGATIVE; the click handler does
       * nothing else, so dismissing the dialog is left to this listener.
       */
      private OnClickListener negativeButtonClickListener;

      public Builder(Context context) {
         this.context = context;
      }


      public Builder setMessage(String message) {
         this.message = message;
         return this;
      }


      /**
       * Resolves the resource id through the Builder's context at call time, so the text is fixed
       * when the setter runs, not when create() runs.
       */
      public Builder setMessage(int message) {
         this.message = (String) context.getText(message);
         return this;
      }

      public Builder setTitle(int title) {
         this.title = (String) context.getText(title);
         return this;
      }


      public Builder setTitle(String title) {
         this.title = title;
         return this;
      }

      public Builder setNegativeButton(int negative, OnClickListener listener) {
         this.negative = (String) context.getText(negative);
         this.negativeButtonClickListener = listener;
         return this;
      }


      public Builder setNegativeButton(String negative, OnClickListener listener) {
         this.negative = negative;
         this.negativeButtonClickListener = listener;
         return this;
      }

      /**
       * Each call inflates a fresh layout and a new dialog, so one Builder can produce several
       * independent dialogs from the same stored values.
       */
      public DefaultDialog create() {
         LayoutInflater inflater = (LayoutInflater) context
                 .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         final DefaultDialog dialog = new DefaultDialog(context, R.style.DefaultDialog);
         View layout = inflater.inflate(R.layout.widget_face_dialog, null);
         dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

         ((TextView) layout.findViewById(R.id.dialog_title)).setText(title);
         // With no button text the button is set to GONE, so a listener given together with a null
         // text is never attached.
         if (negative != null) {
            ((TextView) layout.findViewById(R.id.dialog_button)).setText(negative);
            if (negativeButtonClickListener != null) {
               layout.findViewById(R.id.dialog_button).setOnClickListener(
                       (v) -> negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE));
            }
         } else {
            layout.findViewById(R.id.dialog_button).setVisibility(View.GONE);
         }
         // Without a message the message view keeps whatever text the layout itself defines.
         if (message != null) {
            ((TextView) layout.findViewById(R.id.dialog_message)).setText(message);
         }
         dialog.setContentView(layout);
         return dialog;
      }

   }

}
