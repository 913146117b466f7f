/*
 * Turns each Message into a chat row, picking one of several layouts: a typing notice, an image
 * with the sender's name, a text message with the sender's name, a text line without a sender, or
 * a separator. Images are shown sharp to subscribers or when flagged always free; otherwise they
 * are blurred or, under an A/B test scenario, pixelized. Every row is freshly inflated, and rows
 * at positions not drawn before fade in.
 */
package tv.zalbevik.hooked.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.blurry.Blurry;

import tv.zalbevik.hooked.R;
import tv.zalbevik.hooked.helpers.ConfigHelper;
import tv.zalbevik.hooked.helpers.ImageHelper;
import tv.zalbevik.hooked.features.abtests.ABTest;
import tv.zalbevik.hooked.models.Message;

// This is an adapter for the ListView the Messages get shown in.
public class MessageAdapter extends ArrayAdapter<Message> {
    private ArrayList<Message> itemsArrayList;
    /**
     * Item ids already drawn; with ArrayAdapter's default getItemId these are list positions.
     */
    private List<Long> previousItemIds = new ArrayList<>();

    private Context context;

    // Assign array and context variables from outside.
    public MessageAdapter(Context context, ArrayList<Message> itemsArrayList) {
        super(context, R.layout.message_row, itemsArrayList);
        this.context = context;
        this.itemsArrayList = itemsArrayList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the layout inflater.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Default: Regular Message View.
        View rowView = inflater.inflate(R.layout.message_row, parent, false);

        // A negative value marks a typing notification.
        if (itemsArrayList.get(position).getIsTyping() >= 0) {
            // Normal conversation message.
            if (itemsArrayList.get(position).getPerson() != null && !itemsArrayList.get(position).getPerson().isEmpty()) {
                // With a sender set, an image message replaces the default row; otherwise the
                // default message_row stays and only its text is filled.
                if (itemsArrayList.get(position).getImage() != null) {
                    rowView = inflater.inflate(R.layout.message_row_image, parent, false);
                    // A null value or a NullPointerException from the getter both leave this at 0,
                    // so the image counts as locked unless the value is exactly 1.
                    Integer alwaysFree = 0;
                    try {
                        alwaysFree = itemsArrayList.get(position).getAlwaysFree();
                    } catch(NullPointerException e) {
                    }
                    if(alwaysFree == null) {
                        alwaysFree = 0;
                    }
                    if(!ConfigHelper.checkIfUserSubscribed() && alwaysFree != 1) {
                        // The layout is chosen before the image view is looked up, so the lookup
                        // below finds the view in the layout actually returned.
                        rowView = inflater.inflate(R.layout.message_row_image_unsub, parent, false);
                    }
                    ImageView imageView = (ImageView) rowView.findViewById(R.id.msgImage);
                    if(!ConfigHelper.checkIfUserSubscribed() && alwaysFree != 1) {
                        if(ABTest.isThisTestScenario("PixellateImagesInsteadOfBlur")) {
                            // Pixellate image for A/B Test
                            imageView.setImageBitmap(ImageHelper.pixelize(itemsArrayList.get(position).getImage()));
                        } else {
                            // Blurry downsamples the bitmap by 8, applies a radius-30 blur with a
                            // fully transparent overlay color, and sets the result into the view
                            // off the main thread.
                            Blurry.with(context)
                                    .radius(30)
                                    .sampling(8)
                                    .color(Color.argb(0, 0, 0, 0))
                                    .async()
                                    .from(itemsArrayList.get(position).getImage())
                                    .into(imageView);
                        }
                    } else {
                        imageView.setImageBitmap(itemsArrayList.get(position).getImage());
                    }
                } else {
                    TextView msgTxt = (TextView) rowView.findViewById(R.id.msgText);
                    msgTxt.setText(itemsArrayList.get(position).getText());
                }

                // Prepare and apply person information to View.
                TextView personName = (TextView) rowView.findViewById(R.id.personName);
                // Runs for both image and text rows, so every layout used in this branch must
                // contain a personName view.
                personName.setText(itemsArrayList.get(position).getPerson());

                if (itemsArrayList.get(position).getPersonColor() != null) {
                    // Color.parseColor expects a color string such as "#RRGGBB"; without a color,
                    // the layout's default text color stays.
                    personName.setTextColor(Color.parseColor(itemsArrayList.get(position).getPersonColor()));
                }
            } else {
                // Handle empty person.
                if (itemsArrayList.get(position).getImage() != null) {
                    // Message has an image.
                    rowView = inflater.inflate(R.layout.message_row_image, parent, false);
                    // Same free-image rule as for messages with a sender: only a value of exactly
                    // 1 shows the image unblurred to non-subscribers.
                    Integer alwaysFree = 0;
                    try {
                        alwaysFree = itemsArrayList.get(position).getAlwaysFree();
                    } catch(NullPointerException e) {
                    }
                    if(alwaysFree == null) {
                        alwaysFree = 0;
                    }
                    if(!ConfigHelper.checkIfUserSubscribed() && alwaysFree != 1) {
                        rowView = inflater.inflate(R.layout.message_row_image_unsub, parent, false);
                    }
                    ImageView imageView = (ImageView) rowView.findViewById(R.id.msgImage);
                    if(!ConfigHelper.checkIfUserSubscribed() && alwaysFree != 1) {
                        if(ABTest.isThisTestScenario("PixellateImagesInsteadOfBlur")) {
                            // Pixellate image for A/B Test
                            imageView.setImageBitmap(ImageHelper.pixelize(itemsArrayList.get(position).getImage()));
                        } else {
                            Blurry.with(context)
                                    .radius(30)
                                    .sampling(8)
                                    .color(Color.argb(0, 0, 0, 0))
                                    .async()
                                    .from(itemsArrayList.get(position).getImage())
                                    .into(imageView);
                        }
                    } else {
                        imageView.setImageBitmap(itemsArrayList.get(position).getImage());
                    }
                } else {
                    // Plain text.
                    // Default: assume it's not a separator.
                    Integer isSeparator = 0;
                    try {
                        // A null value or a NullPointerException from the getter both mean the row
                        // is not a separator.
                        isSeparator = itemsArrayList.get(position).getSeparator();
                    } catch(NullPointerException e) {
                    }
                    if (isSeparator == null || isSeparator == 0) {
                        // Regular message, no person information.
                        rowView = inflater.inflate(R.layout.message_row_typing, parent, false);
                        TextView msgTxt = (TextView) rowView.findViewById(R.id.msgText);
                        // Without a sender, the text reuses the typing row layout, aligned left.
                        msgTxt.setGravity(Gravity.LEFT);
                        msgTxt.setText(itemsArrayList.get(position).getText());
                    } else {
                        // Separator: show message separator; hidden when it has no text.
                        rowView = inflater.inflate(R.layout.message_separator, parent, false);
                        TextView msgTxt = (TextView) rowView.findViewById(R.id.msgText);
                        msgTxt.setVisibility(View.VISIBLE);
                        msgTxt.setText(itemsArrayList.get(position).getText());

                        // Both null and empty text hide the view, while INVISIBLE still keeps its
                        // space in the row.
                        if (itemsArrayList.get(position).getText() == null || itemsArrayList.get(position).getText().isEmpty()) {
                            msgTxt.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        } else {
            // Typing notification view.
            rowView = inflater.inflate(R.layout.message_row_typing, parent, false);

            // Set text for notification.
            TextView msgText = (TextView) rowView.findViewById(R.id.msgText);
            // The sender's name is inserted into the message_typing string resource.
            msgText.setText(context.getString(R.string.message_typing, itemsArrayList.get(position).getPerson()));
        }

        // Animate entrance of new messages.
        long itemId = getItemId(position);

        // A position not drawn before starts transparent and reaches full opacity over 400 ms;
        // positions already drawn appear at once.
        if (!previousItemIds.contains(itemId)) {
            rowView.setAlpha(0.0f);
            rowView.animate().alpha(1.0f).setDuration(400).start();
        }

        // Recorded on every draw, so after the first draw of a position its later redraws skip the
        // fade.
        previousItemIds.add(itemId);

        return rowView;
    }
}
