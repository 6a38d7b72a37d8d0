/*
 * Shows FAQ entries as cards whose question is set on every bind and whose HTML answer opens or
 * closes when the card is tapped. Each bind hides the answer and renders its markup again, so the
 * open or closed state lives only in the view's visibility and is not kept for each entry.
 */
package net.norrelia.app.adapters;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;

import java.util.ArrayList;

import net.norrelia.app.R;
import net.norrelia.app.pojo.Faq;

/*
* Адаптер на карточки с вопросами и ответами в формате HTML
* */
public class FaqItemAdapter extends RecyclerView.Adapter<FaqItemAdapter.TopicViewHolder> {

    ArrayList<Faq> list;
    Context context;

    public FaqItemAdapter(ArrayList<Faq> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @NonNull
    @Override
    public TopicViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card_faq_topic_list
                , parent, false);
        return new TopicViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final TopicViewHolder holder, int position) {
        final Faq faq = list.get(position);
        holder.question.setText(faq.getQuestion());
        // Every bind closes the answer first, so a card that is recycled while open starts closed
        // for its new entry.
        holder.answer.setVisibility(View.GONE);
        // Html.FROM_HTML_MODE_COMPACT exists from API 24 (Android N); older devices use the
        // single-argument Html.fromHtml instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.answer.setText(Html.fromHtml(faq.getAnswer(), Html.FROM_HTML_MODE_COMPACT));
        } else {
            holder.answer.setText(Html.fromHtml(faq.getAnswer()));
        }
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The transition starts only when opening, so opening animates while closing hides
                // the answer at once.
                if (holder.answer.getVisibility() == View.GONE)
                    TransitionManager.beginDelayedTransition(holder.cardView);
                // Flips the answer between GONE and VISIBLE on each tap.
                holder.answer.setVisibility(holder.answer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class TopicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected CardView cardView;
        protected TextView question;
        protected TextView answer;

        /**
         * Called from {@link RecyclerView.Adapter#onCreateViewHolder(ViewGroup, int)}. Caches
         * references to the sub views of the item view.
         *
         * @param itemView The new View to wrap.
         */
        public TopicViewHolder(View itemView) {
            super(itemView);
            // These ids must exist in item_card_faq_topic_list; if one is missing, findViewById
            // gives null and binding throws.
            this.cardView = itemView.findViewById(R.id.cvFaqItem);
            this.question = itemView.findViewById(R.id.tvQuestion);
            this.answer = itemView.findViewById(R.id.tvAnswer);
        }

        @Override
        public void onClick(View v) {

        }
    }

}
