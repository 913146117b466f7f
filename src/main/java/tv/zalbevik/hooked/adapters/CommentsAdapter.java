/*
 * Shows a story's comments from the list it is given, using one row layout for three view types.
 * getItemViewType sorts each comment into one of the three types. getView reuses or inflates a
 * row, sets the nickname, and for reported comments shows a placeholder string in place of the
 * text.
 */
package tv.zalbevik.hooked.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import tv.zalbevik.hooked.R;
import tv.zalbevik.hooked.models.Comment;

/**
 * A story's comments. The view type picks the row's swipe menu: 0 another user's comment, 1 the
 * user's own, 2 one the user reported, whose text is hidden.
 */
public class CommentsAdapter extends ArrayAdapter<Comment> {

    public CommentsAdapter(Context context, ArrayList<Comment> comments) {
        super(context, R.layout.comment_row, comments);
    }

    @Override
    public int getViewTypeCount() {
        // Must match the range getItemViewType returns (0 to 2), because the list keeps a recycle
        // pool per type.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        Comment comment = getItem(position);
        // Ownership is checked first. A comment that is both the user's own and reported gets type
        // 1 and shows its real text.
        return comment.isOwn() ? 1 : comment.isReportedByMe() ? 2 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The list only hands back a recycled row of the same view type.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.comment_row, parent, false);
        Comment comment = getItem(position);
        ((TextView) row.findViewById(R.id.commentUser)).setText(comment.getUserNickName());
        ((TextView) row.findViewById(R.id.commentText)).setText(
                getItemViewType(position) == 2 ? getContext().getString(R.string.comments_reported) : comment.getText());
        return row;
    }
}
