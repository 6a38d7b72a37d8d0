/*
 * Lists FAQ topic keys as cards, each with a fixed icon and the topic text, and hands the tapped
 * key to an OnActionCompleted callback. The text comes from AppUtils.getStringResourceByName using
 * the key as a resource name; if that lookup throws, the key itself is shown. The callback gets
 * the raw key from the list, not the text shown on the card.
 */
package net.norrelia.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.norrelia.app.R;
import net.norrelia.app.utils.AppUtils;

/*
* Адаптер на список карточек с темами FAQ
* */
public class FaqTopicAdapter extends RecyclerView.Adapter<FaqTopicAdapter.TopicViewHolder> {
    ArrayList<String> list;
    Context context;
    OnActionCompleted callback;

    /**
     * Keeps the list, context and callback as given; context is used for the resource lookup, and
     * callback must be non-null before any card is tapped.
     */
    public FaqTopicAdapter(ArrayList<String> list, Context context, OnActionCompleted callback) {
        this.list = list;
        this.context = context;
        this.callback = callback;
    }

    @NonNull
    @Override
    public FaqTopicAdapter.TopicViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_faq_topic
                , parent, false);
        return new TopicViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FaqTopicAdapter.TopicViewHolder holder, final int position) {
        // Текст темы берётся из строковых ресурсов по имени, иначе показывается само имя
        try {
            // The icon is set in both branches, so a fallback row looks the same as a row whose
            // text was resolved.
            holder.image.setImageResource(R.drawable.ic_question_answer_black_24dp);
            holder.text.setText(AppUtils.getStringResourceByName(list.get(position), context));
        } catch (Exception e) {
            holder.image.setImageResource(R.drawable.ic_question_answer_black_24dp);
            holder.text.setText(list.get(position));
        }
        // The listener keeps the position from this bind and looks up the key only when the card
        // is tapped.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FaqTopicAdapter.this.callback.OnClick(list.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class TopicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected CardView cardView;
        protected ImageView image;
        protected TextView text;

        /**
         * Called from {@link RecyclerView.Adapter#onCreateViewHolder(ViewGroup, int)}. Caches
         * references to the sub views of the item view.
         *
         * @param itemView The new View to wrap.
         */
        public TopicViewHolder(View itemView) {
            super(itemView);
            this.cardView = itemView.findViewById(R.id.cvFaqTopicRow);
            this.image = itemView.findViewById(R.id.ivTopic);
            this.text = itemView.findViewById(R.id.tvTopic);
        }

        @Override
        public void onClick(View view) {
            FaqTopicAdapter.this.callback.OnClick(list.get(getAdapterPosition()));
        }
    }

    /**
     * Receives a tapped card's list entry exactly as it is stored, for example a resource name
     * rather than its translated text.
     */
    public interface OnActionCompleted {
        void OnClick(String item);
    }
}
