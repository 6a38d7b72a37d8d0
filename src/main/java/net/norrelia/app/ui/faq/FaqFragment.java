/*
 * Builds a two-level FAQ list in a single RecyclerView. onCreateView reads every entry from the
 * asset and shows each distinct topic once, in the order it first appears. Picking a topic calls
 * back OnClick, which swaps the adapter for one holding only that topic's entries. Both steps
 * share the faqs list and the recyclerView field, so OnClick relies on onCreateView having run
 * first.
 */
package net.norrelia.app.ui.faq;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.norrelia.app.adapters.FaqItemAdapter;
import net.norrelia.app.adapters.FaqTopicAdapter;
import net.norrelia.app.pojo.Faq;
import net.norrelia.app.utils.FaqUtils;

/**
 * Lists the FAQ topics of the asset faq.json; a topic shows its questions.
 */
public class FaqFragment extends Fragment implements FaqTopicAdapter.OnActionCompleted {

    public static final String FAQ_FILE = "faq.json";

    private RecyclerView recyclerView;
    private List<Faq> faqs;

    public static FaqFragment newInstance() {
        return new FaqFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        faqs = FaqUtils.getFaqs(inflater.getContext(), FAQ_FILE);
        recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));

        ArrayList<String> topics = new ArrayList<>();
        for (Faq faq : faqs) {
            // contains keeps duplicates out and preserves first-appearance order: entries with
            // topics A, B, A give the rows A, B.
            if (!topics.contains(faq.getTopic())) {
                topics.add(faq.getTopic());
            }
        }
        recyclerView.setAdapter(new FaqTopicAdapter(topics, getContext(), this));
        return recyclerView;
    }

    @Override
    public void OnClick(String topic) {
        ArrayList<Faq> questions = new ArrayList<>();
        for (Faq faq : faqs) {
            if (topic.equals(faq.getTopic())) {
                questions.add(faq);
            }
        }
        // Setting a new adapter replaces the topic rows in the same view with the questions of the
        // chosen topic.
        recyclerView.setAdapter(new FaqItemAdapter(questions, getContext()));
    }
}
