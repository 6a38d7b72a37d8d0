/*
 * Shows transactions as rows with the amount, creation time, source, status, recipient phone and a
 * colored status badge. Source and status labels are looked up as string resources by the names
 * each transaction carries, and the phone is shown in international form. The Context for these
 * lookups and for the colors is taken from the parent when a holder is created.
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
import net.norrelia.app.enums.TransactionMobStatus;
import net.norrelia.app.pojo.TransactionMob;
import net.norrelia.app.utils.AppUtils;
import net.norrelia.app.utils.CountryUtils;
import net.norrelia.app.utils.TimeHelper;

/**
 * Адаптер для списка транзакций
 */
public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.ViewHolder> {

    Context context;
    List<TransactionMob> list;

    public TransactionAdapter(List<TransactionMob> list) {
        this.list = list;
    }

    @NonNull
    @Override
    public TransactionAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();

        View view = LayoutInflater.from(context).inflate(R.layout.item_transactions, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TransactionMob transaction = list.get(position);
        // Uses three decimals, unlike payouts: 0.1234 shows as "$ 0.123", with the decimal
        // separator following the default locale.
        holder.tvAmount.setText("$ " + String.format("%1$.3f", transaction.getAmount()));

        holder.tvDateTime.setText(TimeHelper.DATE_MEDIUM_TIME_SHORT.format(transaction.getCreatedOn()));

        // getSourceText() and getStatusText() return resource names, not display text; the label
        // is whatever AppUtils resolves each name to.
        holder.tvSource.setText(AppUtils.getStringResourceByName(transaction.getSourceText(), context));

        holder.tvStatus.setText(AppUtils.getStringResourceByName(transaction.getStatusText(), context));

        // A null phone clears the field, so a recycled row does not keep the previous
        // transaction's number.
        holder.tvRecPhone.setText(transaction.getUserPhone() != null ? "" + CountryUtils.formatPhoneNumberInternational(transaction.getUserPhone()) : "");

        // ON_PAYOUT and PAID get light text on their badges, and CREATED gets gray text on the
        // created badge; these use the same drawables as payout rows.
        if (TransactionMobStatus.ON_PAYOUT.equals(transaction.getStatus())) {
            holder.tvStatus.setBackgroundResource(R.drawable.on_payout);
            holder.tvStatus.setTextColor(ContextCompat.getColor(context, android.R.color.primary_text_dark));
        } else if (TransactionMobStatus.PAID.equals(transaction.getStatus())) {
            holder.tvStatus.setBackgroundResource(R.drawable.paid);
            holder.tvStatus.setTextColor(ContextCompat.getColor(context, android.R.color.primary_text_dark));
        } else if (TransactionMobStatus.CREATED.equals(transaction.getStatus())) {
            holder.tvStatus.setBackgroundResource(R.drawable.created);
            holder.tvStatus.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray));
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvAmount;
        TextView tvStatus;
        TextView tvSource;
        TextView tvDateTime;
        TextView tvRecPhone;

        /**
         * The five ids must exist in item_transactions; if one is missing, its field stays null
         * and binding throws.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            tvAmount = itemView.findViewById(R.id.tvTransactionAmount);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvSource = itemView.findViewById(R.id.tvSource);
            tvDateTime = itemView.findViewById(R.id.tvDate);
            tvRecPhone = itemView.findViewById(R.id.tvRecPhone);
        }
    }

}
