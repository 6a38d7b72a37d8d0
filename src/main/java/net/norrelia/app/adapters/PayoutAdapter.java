/*
 * Shows payout requests as rows with the amount, the request time and a status badge whose style
 * depends on the status. The Context taken from the parent in onCreateViewHolder is kept for color
 * lookups during binding, so binding relies on at least one holder having been created first.
 */
package net.norrelia.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.norrelia.app.R;
import net.norrelia.app.enums.PayoutStatus;
import net.norrelia.app.pojo.Payout;
import net.norrelia.app.utils.TimeHelper;

/**
 * Адаптер для списка заявок на выплаты
 * item_payout.xml
 */
public class PayoutAdapter extends RecyclerView.Adapter<PayoutAdapter.ViewHolder> {

    Context context;
    List<Payout> list;

    public PayoutAdapter(List<Payout> list) {
        this.list = list;
    }

    @NonNull
    @Override
    public PayoutAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Stored because the constructor takes no Context, and ContextCompat.getColor in
        // onBindViewHolder needs one.
        context = parent.getContext();

        View view = LayoutInflater.from(context).inflate(R.layout.item_payout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Payout payout = list.get(position);
        // Formats to two decimals in the default locale, so 12.5 shows as "$ 12.50"; some locales
        // use a comma in place of the point.
        holder.tvAmount.setText("$ " + String.format("%1$.2f", payout.getRequestedAmount()));

        // Uses the shared TimeHelper formatter, so request times appear in the same date and time
        // style as transaction rows.
        holder.tvDateTime.setText(TimeHelper.DATE_MEDIUM_TIME_SHORT.format(payout.getRequestedOn()));

        // The badge text is the raw enum constant name, such as PAID.
        holder.tvStatus.setText(payout.getStatus().name());

        // PROCESSING and PAID restyle the badge. Other statuses get the layout's badge back, as a
        // recycled row may have shown one of those two.
        if (PayoutStatus.PROCESSING.equals(payout.getStatus())) {
            holder.tvStatus.setBackgroundResource(R.drawable.on_payout);
            holder.tvStatus.setTextColor(ContextCompat.getColor(context, android.R.color.primary_text_dark));
        } else if (PayoutStatus.PAID.equals(payout.getStatus())) {
            holder.tvStatus.setBackgroundResource(R.drawable.paid);
            holder.tvStatus.setTextColor(ContextCompat.getColor(context, android.R.color.primary_text_dark));
        } else {
            holder.tvStatus.setBackgroundResource(R.drawable.created);
            holder.tvStatus.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray));
        }
    }

    @Override
    public int getItemCount() {
        // The row count follows the list given to the constructor; the adapter never adds or
        // removes entries itself.
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvAmount;
        TextView tvStatus;
        TextView tvDateTime;

        public ViewHolder(View itemView) {
            super(itemView);

            tvAmount = itemView.findViewById(R.id.tvPayoutAmount);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvDateTime = itemView.findViewById(R.id.tvDate);
        }
    }

}
