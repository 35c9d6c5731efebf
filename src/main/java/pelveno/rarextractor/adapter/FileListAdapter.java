/*
 * Feeds a list of FileItem rows to a swipeable list, where each row can be swiped to reveal action
 * buttons. The swipe library calls generateView to inflate a row and cache its children in a
 * holder tag, then fillValues on each bind to fill that holder for one position. Taps, long
 * presses, the select control and the trash, edit, compress and share buttons all go to one
 * FileActionListener, each call carrying the bound item. The list is the caller's own instance, so
 * removeItem changes it directly.
 */
package pelveno.rarextractor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.util.List;

import pelveno.rarextractor.R;
import pelveno.rarextractor.ads.ImageLoader;
import pelveno.rarextractor.model.FileItem;

public class FileListAdapter extends BaseSwipeAdapter {

    /**
     * Child views found once in generateView and reused on every later fillValues for the same
     * row.
     */
    private class FileViewHolder {
        SwipeLayout swipeLayout;
        ImageView thumbnailView;
        TextView nameView;
        TextView sizeView;
        TextView selectView;
        View checkedView;

        View itemLayout;
        View actionLayout;
        View trashButton;
        View shareButton;
        View editButton;
        View compressButton;
    }

    /**
     * Row gesture callbacks; each receives the FileItem captured when the row was last bound.
     */
    public interface FileActionListener {
        void onItemClick(FileItem fileItem);

        void onSelect(FileItem fileItem);

        void onDelete(FileItem fileItem);

        void onEdit(FileItem fileItem);

        void onCompress(FileItem fileItem);

        void onShare(FileItem fileItem);

        void onItemLongClick(FileItem fileItem);
    }

    private LayoutInflater inflater;
    private List<FileItem> files;
    private FileActionListener actionListener;
    private Context context;
    /**
     * Read only in generateView, so changing it affects rows inflated afterwards, not rows already
     * built.
     */
    private boolean actionsHidden = false;

    public FileListAdapter(Context context, List<FileItem> files, FileActionListener fileActionListener) {
        inflater = LayoutInflater.from(context);
        actionListener = fileActionListener;
        this.files = files;
        this.context = context;
    }


    /**
     * The swipe library uses this id to find the SwipeLayout inside each row; every row uses the
     * same one.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_file, null);

        //set show mode.
        final SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe);
        // LayDown keeps the hidden actions in place while the top layer slides over them; the
        // child tagged Bottom2 becomes the panel revealed from the right edge.
        swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewWithTag("Bottom2"));

        FileViewHolder viewHolder = new FileViewHolder();
        viewHolder.swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe);
        viewHolder.trashButton = view.findViewById(R.id.trash);
        viewHolder.shareButton = view.findViewById(R.id.share);
        viewHolder.editButton = view.findViewById(R.id.edit);
        viewHolder.compressButton = view.findViewById(R.id.compress);
        viewHolder.actionLayout = view.findViewById(R.id.actionLayout);
        // GONE removes the whole action layout, so it takes no space in the row.
        if (actionsHidden) {
            viewHolder.actionLayout.setVisibility(View.GONE);
        }
        viewHolder.thumbnailView = (ImageView) view.findViewById(R.id.thumbnailImageView);
        viewHolder.nameView = (TextView) view.findViewById(R.id.nameTextView);
        viewHolder.selectView = (TextView) view.findViewById(R.id.selectView);
        viewHolder.sizeView = (TextView) view.findViewById(R.id.fileSizeView);
        viewHolder.itemLayout = view.findViewById(R.id.itemLayout);
        viewHolder.checkedView = view.findViewById(R.id.checkedView);

        view.setTag(viewHolder);
        return view;
    }

    @Override
    public void fillValues(int position, View convertView) {
        // A position at or past files.size() leaves the row untouched.
        if (position < files.size()) {
            final FileItem fileItem = files.get(position);
            FileViewHolder holder = (FileViewHolder) convertView.getTag();
            ImageLoader.load(context, holder.thumbnailView, fileItem.getLabel());
            holder.nameView.setText(fileItem.getName());

            // Null or empty size text hides the size view and clears its text, so a recycled row
            // never shows another file's size.
            String fileSize = fileItem.getSizeText();
            if (fileSize != null && fileSize.length() > 0) {
                holder.sizeView.setVisibility(View.VISIBLE);
                holder.sizeView.setText(fileSize);
            } else {
                holder.sizeView.setVisibility(View.GONE);
                holder.sizeView.setText("");
            }

            // Share is offered only for non-directories; both branches are set because the row may
            // be recycled.
            if (fileItem.getFile().isDirectory()) {
                holder.shareButton.setVisibility(View.GONE);
            } else {
                holder.shareButton.setVisibility(View.VISIBLE);
            }

            // Select control modes: the ".." entry, in any letter case, never shows it; index 1
            // shows a padded text button with extract_text; 2 and 3 show an icon-only active or
            // inactive image; any other index hides it. Each branch resets padding, text and
            // background because the view may carry a previous item's mode.
            if ("..".equalsIgnoreCase(fileItem.getName())) {
                holder.selectView.setVisibility(View.GONE);
            } else if (fileItem.getIndex() == 1) {
                int padding = (int) context.getResources().getDimension(R.dimen.extracted_button_padding);
                holder.selectView.setVisibility(View.VISIBLE);
                holder.selectView.setPadding(padding, padding, padding, padding);
                holder.selectView.setText(R.string.extract_text);
                holder.selectView.setBackgroundResource(R.drawable.extracted_button_selector);
            } else if (fileItem.getIndex() == 2) {
                holder.selectView.setVisibility(View.VISIBLE);
                holder.selectView.setPadding(0, 0, 0, 0);
                holder.selectView.setText("");
                holder.selectView.setBackgroundResource(R.drawable.ic_select_active);
            } else if (fileItem.getIndex() == 3) {
                holder.selectView.setVisibility(View.VISIBLE);
                holder.selectView.setPadding(0, 0, 0, 0);
                holder.selectView.setText("");
                holder.selectView.setBackgroundResource(R.drawable.ic_select_inactive);
            } else {
                holder.selectView.setVisibility(View.GONE);
            }

            // checkedView marks selected items; set both ways since rows are recycled.
            if (fileItem.isSelected()) {
                holder.checkedView.setVisibility(View.VISIBLE);
            } else {
                holder.checkedView.setVisibility(View.GONE);
            }

            // Listeners are rebuilt on each bind so they capture this position's fileItem; when no
            // listener was given, nothing is attached here.
            if (actionListener != null) {
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        actionListener.onItemClick(fileItem);
                    }
                });

                // Row 0 gets a handler that returns false, so a long press there is not consumed
                // and onItemLongClick is never called for it; every other row consumes the long
                // press.
                if (position > 0) {
                    holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            actionListener.onItemLongClick(fileItem);
                            return true;
                        }
                    });
                } else {
                    holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            return false;
                        }
                    });
                }

                holder.selectView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        actionListener.onSelect(fileItem);
                    }
                });

                holder.trashButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        actionListener.onDelete(fileItem);
                    }
                });

                holder.editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        actionListener.onEdit(fileItem);
                    }
                });

                holder.compressButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        actionListener.onCompress(fileItem);
                    }
                });

                holder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        actionListener.onShare(fileItem);
                    }
                });
            }
        }
    }

    /**
     * Removes the first element equal to fileItem from the caller's list, refreshes the rows, then
     * calls closeOpenedMenu. With a null list nothing is removed, but the refresh and close still
     * happen.
     */
    public void removeItem(FileItem fileItem) {
        if (files != null) {
            files.remove(fileItem);
        }
        notifyDataSetChanged();
        closeOpenedMenu();
    }

    // a new listing starts with every row closed
    public void onDataLoaded() {
        closeOpenedMenu();
    }

    public void setActionsHidden(boolean hidden) {
        actionsHidden = hidden;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    /**
     * Ids are positions, so an item's id changes when items before it are removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

}
