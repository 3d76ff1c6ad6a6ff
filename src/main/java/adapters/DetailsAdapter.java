/*
 * Feeds a RecyclerView from string arrays. Each view holder inflates details_item once and finds
 * its label and value views. Binding then puts element 0 in the label and element 1, with the
 * price filled in, in the value.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.boskuota01.android.R;

import java.util.ArrayList;

/** Label and value rows; a "{HARGA}" value shows the formatted price. */
public class DetailsAdapter extends RecyclerView.Adapter<DetailsAdapter.ViewHolder> {
    /**
     * Each array needs at least two elements, index 0 the label and index 1 the value. The list is
     * held by reference, so changes to it show on the next bind.
     */
    private final ArrayList<String[]> rows;
    private final String formattedPrice;

    public DetailsAdapter(ArrayList<String[]> rows, String formattedPrice) {
        this.rows = rows;
        this.formattedPrice = formattedPrice;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.details_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.label.setText(rows.get(position)[0]);
        // String.replace swaps every occurrence, so "{HARGA} each" with price "10,000" shows
        // "10,000 each".
        holder.value.setText(rows.get(position)[1].replace("{HARGA}", formattedPrice));
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView label;
        final TextView value;

        ViewHolder(View view) {
            super(view);
            label = view.findViewById(R.id.label);
            value = view.findViewById(R.id.value);
        }
    }
}
