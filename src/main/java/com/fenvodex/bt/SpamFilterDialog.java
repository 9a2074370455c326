/*
 * Edits a list of spam keywords stored through Pot.INSTANCE. The dialog and its adapter share one
 * mSpamData object. The add button trims the typed text, puts a new item at the front of the list
 * and writes the whole object back with setSpams. Each row's delete button removes its entry by
 * position and writes back the same way. After each change the adapter is told to redraw, and its
 * count and items are read straight from mSpamData.
 */
package com.fenvodex.bt;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.fenvodex.bt.json.SpamData;
import com.fenvodex.bt.listen.Pot;
import com.fenvodex.bt_reader.R;

import java.util.ArrayList;

class SpamFilterDialog extends Dialog {

    private ListView mListView;
    private TextView mText;

    /**
     * Read once when the dialog is built and may be null; the add handler creates both the object
     * and its list on first use.
     */
    private SpamData mSpamData = Pot.INSTANCE.getSpams();


    SpamFilterDialog(Context context) {
        super(context);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        setTitle(R.string.pref_spams_announce);
        setContentView(R.layout.dialog_spam);

        mListView = findViewById(R.id.spam_list);
        mListView.setAdapter(new SpamAdapter());

        mText = findViewById(R.id.spam_text);
        findViewById(R.id.spam_add).setOnClickListener(v -> {
            String text = mText.getText().toString().trim();
            // The field is cleared even when the input was blank, so whitespace-only text is
            // dropped without adding an item.
            mText.setText(null);
            if (!TextUtils.isEmpty(text)) {
                if (mSpamData == null) {
                    mSpamData = new SpamData();
                }
                if (mSpamData.spams == null) {
                    mSpamData.spams = new ArrayList<>();
                }
                SpamData.Item item = new SpamData.Item();
                item.keyword = text;
                // Index 0 puts the newest keyword at the top of the list.
                mSpamData.spams.add(0, item);
                Pot.INSTANCE.setSpams(mSpamData);
                ((SpamAdapter) mListView.getAdapter()).notifyDataSetChanged();
            }
        });
    }

    private final class SpamAdapter extends BaseAdapter {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;
            if (view == null) {
                holder = new ViewHolder();
                view = View.inflate(getContext(), R.layout.view_item_spam, null);
                holder.text = view.findViewById(R.id.spam_item_text);
                holder.delete = view.findViewById(R.id.spam_item_delete);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            SpamData.Item item = getItem(position);
            holder.text.setText(item == null ? null : item.keyword);

            // A listener is set on every bind because a recycled row can show a different
            // position; each lambda removes the index it was bound with.
            holder.delete.setOnClickListener(v -> {
                if (mSpamData.spams != null) {
                    mSpamData.spams.remove(position);
                }
                Pot.INSTANCE.setSpams(mSpamData);
                ((SpamAdapter) mListView.getAdapter()).notifyDataSetChanged();
            });

            return view;
        }

        @Override
        public int getCount() {
            if (mSpamData == null || mSpamData.spams == null) {
                return 0;
            }
            return mSpamData.spams.size();
        }

        @Nullable
        @Override
        public SpamData.Item getItem(int position) {
            return mSpamData.spams == null ? null : mSpamData.spams.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private final class ViewHolder {
            private TextView text;
            private View delete;
        }
    }
}
