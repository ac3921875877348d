/*
 * Backs the voicemail list: one row view per VoicemailMessage, plus a single highlighted row and a
 * details button on each row. getView inflates a row layout only when no recycled view is passed
 * in, and keeps its child views in a holder stored as the view's tag. Later calls only rebind
 * text, typeface, icon visibility and background. The selected index is shared between getView and
 * the selection methods, and each change to it triggers a redraw. A details button click reads the
 * row position stored on that row's listener and opens VoicemailDetailActivity with that message's
 * fields.
 */
package ca.valdelix.android.phoneportal.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ca.valdelix.android.phoneportal.R;
import ca.valdelix.android.phoneportal.SLog;
import ca.valdelix.android.phoneportal.activities.VoicemailDetailActivity;
import ca.valdelix.android.phoneportal.util.StringFormatUtil;

import java.util.ArrayList;

/**
 * The adapter class for the Voice Mail list. Controls the rendering of all the
 * individual voice mail list items.
 * 
 */
public class VoicemailAdapter extends ArrayAdapter<VoicemailMessage> {
	/**
	 * The unselected colour has alpha 0, so a row that is not highlighted is fully transparent,
	 * while the selected colour is opaque.
	 */
	private static final int ColorUnselected = 0x00ffffff;
	private static final int ColorSelected = 0xff5abae7;
	
    private static final String TAG = "VoicemailAdapter";

    private final LayoutInflater mInflater;

    /**
     * Adapter index of the highlighted row, where -1 means nothing is highlighted. It is compared
     * against position in getView to pick the background colour.
     */
    private int selected = -1;
    
	public VoicemailAdapter(Activity activity, int textViewResourceId,
    		ArrayList<VoicemailMessage> items) {    	
        super(activity, textViewResourceId, items);
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
    }
    
    /**
     * Stores the index without checking its range; getSelectedMessage clears it later if it falls
     * outside the list.
     */
    public void setSelectedMessage(int position) {
    	selected = position;
    	notifyDataSetChanged();
    }
    
    public void setNoneSelected() {
    	selected = -1;
    	notifyDataSetChanged();
    }
    
    /**
     * If the stored index is out of range (for example 5 after the list shrinks to 3 items), the
     * selection is reset to -1, the list is redrawn, and null is returned. This getter can
     * therefore change state and refresh the view.
     */
    public VoicemailMessage getSelectedMessage() {
    	if (selected >= 0 && selected < getCount())
    		return getItem(selected);
    	else {
    		setNoneSelected();
    		return null;
    	}
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        VoicemailViewHolder viewHolder;
        VoicemailMessage voicemail = null;

        // If the item lookup throws, the error is logged, voicemail stays null and the binding
        // block is skipped. The passed-in convertView is then returned as is.
        try {
            voicemail = getItem(position);
        } catch(Exception e) {        	
            SLog.e(TAG, "Error in getView, position is " + position, e);
        }

        if (voicemail != null) { 
            // Only a fresh row gets the layout inflated, the children looked up and a listener
            // attached. Recycled rows reuse the holder kept in their tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.voicemail_list_item, null);

                viewHolder = new VoicemailViewHolder();
                viewHolder.fromNumber = (TextView)convertView.findViewById(R.id.from_number);
                viewHolder.receivedDate = (TextView)convertView.findViewById(R.id.received_date);
                viewHolder.urgent = (ImageView)convertView.findViewById(R.id.urgent);
                viewHolder.privateMessage = (ImageView)convertView.findViewById(R.id.privateMessage);

                // Each row view owns one listener for its whole life, so the listener's position
                // has to be refreshed on every bind.
                viewHolder.onClickListener = new VoiceMailOnClickListener(parent.getContext());
                viewHolder.detailsButton = (ImageButton)convertView.findViewById(R.id.details_button);
                // Making the button non-focusable keeps it from taking focus away from the list
                // row, so the row itself can still be clicked.
                viewHolder.detailsButton.setFocusable(false);
                viewHolder.detailsButton.setOnClickListener(viewHolder.onClickListener);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (VoicemailViewHolder)convertView.getTag();
            }

            // A recycled view may have shown another position before, so this makes the details
            // button open the message now shown in the row.
            viewHolder.onClickListener.setPosition(position);
            
            String fromText;
            // An empty display name means no contact matched the number, so the formatted phone
            // number is shown instead.
            String fromDisplayName = voicemail.resolveFromDisplayName(getContext());
            if (fromDisplayName.length() > 0) {
                fromText = fromDisplayName;
            } else {
                fromText = StringFormatUtil.formatPhoneNumber(voicemail.getFromNumber());
            }
            String dateReceived = StringFormatUtil.formatRelativeDate(voicemail.getDate());

            viewHolder.fromNumber.setText(fromText);
            viewHolder.receivedDate.setText(dateReceived);

            // Set the typeface based on state. If "New", then set to Bold
            // else set to Normal
            if (voicemail.getState().equalsIgnoreCase(VoicemailMessage.MESSAGE_STATE_NEW)) {
            	viewHolder.fromNumber.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            	viewHolder.receivedDate.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            } else {
            	viewHolder.fromNumber.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            	viewHolder.receivedDate.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            }
            
            if (voicemail.isUrgent()) {
            	viewHolder.urgent.setVisibility(View.VISIBLE);
            } else {
            	viewHolder.urgent.setVisibility(View.GONE);
            }
            
            if (voicemail.isPrivateMessage()) {
            	viewHolder.privateMessage.setVisibility(View.VISIBLE);
            } else {
            	viewHolder.privateMessage.setVisibility(View.GONE);
            }
            
            // Both branches always set a colour, so a recycled row never keeps the highlight of
            // the position it showed earlier.
            if (position == selected)
            	convertView.setBackgroundColor(ColorSelected);
            else
            	convertView.setBackgroundColor(ColorUnselected);
        }
        
        return convertView;
    }

    /**
     * Caches the row's child views and its click listener, so rebinding skips the findViewById
     * lookups.
     */
    private static final class VoicemailViewHolder {
        TextView fromNumber;
        TextView receivedDate;
        VoiceMailOnClickListener onClickListener;
        ImageButton detailsButton;
        ImageView urgent;
        ImageView privateMessage;
    }
    
    /**
     * Sends every field to the detail screen as a string in the intent extras. The date uses the
     * DateTime's toString form, and the flags use the readable texts from VoicemailMessage.
     */
    private void showAllMessageDetail(Context context, int position) {
    	VoicemailMessage msg = getItem(position);
    	Intent i = new Intent(context, VoicemailDetailActivity.class);
    	Bundle b = new Bundle();
    	b.putString("state", msg.getState());
    	b.putString("number", msg.getFromNumber());
    	b.putString("dateString", msg.getDate().toString());
    	b.putString("urgent", msg.getUrgentAsString());
    	b.putString("private", msg.getPrivateAsString());
		// If the conversion fails, "0" is sent as the duration.
		String duration = "0";
		try {
			duration = Integer.toString(msg.getDuration());
		} catch (Exception ex) {
			SLog.e(TAG, "Duration from the server could not convert Integer.toString");
		}
    	b.putString("duration", duration);
    	i.putExtras(b);
    	context.startActivity(i);
    }
    
    /**
     * An inner, non-static class, so onClick can call the adapter's showAllMessageDetail with the
     * position stored at the last bind.
     */
    private final class VoiceMailOnClickListener implements View.OnClickListener {
        private final Context context;
        private int position;

        public VoiceMailOnClickListener(Context context) {
            this.context = context;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public void onClick(View v) {
        	showAllMessageDetail(context, position);
        }
    }
}
