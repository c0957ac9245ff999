/*
 * Shows one page of top-up transaction history in a pull-to-refresh list and mirrors the booking
 * history fragment, differing in its layout, view ids, click handler and refresh index.
 * Parking_Transaction_History pushes the data in with SetTransactionHistoryData, which builds the
 * adapter, and then configures it through SetVisualData and SetTransactionHeader. Row clicks and
 * refreshes return to that activity, and retries go to the adapter.
 */
package com.melleren.mainful.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.melleren.mainful.CustomAdapter.ParkingTransactionAdapter;
import com.melleren.mainful.ObjectData.ParkingTransaction;
import com.melleren.mainful.Parking_Transaction_History;
import com.melleren.mainful.R;
import com.melleren.mainful.SupportView.GenericAlert;

import java.util.ArrayList;

public class TransactionHistory_Topup extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    /**
     * Null until SetTransactionHistoryData runs; GetViews attaches it again when the view is
     * rebuilt.
     */
    public ParkingTransactionAdapter parkingTransactionAdapter;
    private Parking_Transaction_History parentActivity;

    private ArrayList<ParkingTransaction> parkingTransactions;
    private ListView list_transactionHistory;
    private SwipeRefreshLayout list_holder;
    private ProgressBar view_loading;
    private Button button_Retry;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent activity is cached here before the views are wired; SetTransactionHistoryData
        // looks it up again if it is still null.
        if (parentActivity == null)
            parentActivity = (Parking_Transaction_History) getActivity();

        View thisView = inflater.inflate(R.layout.fragment_transaction_history_topup, container, false);
        GetViews(thisView);

        return thisView;
    }

    private void GetViews(View thisView){
        list_transactionHistory = (ListView) thisView.findViewById(R.id.parking_transactionHistory_Topup_List);
        list_holder = (SwipeRefreshLayout) thisView.findViewById(R.id.transactionHistory_Topup_SwipeRefreshLayout);
        view_loading = (ProgressBar) thisView.findViewById(R.id.transactionHistory_Topup_loading);
        button_Retry = (Button) thisView.findViewById(R.id.transactionHistory_Topup_retryButton);

        button_Retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry loads more through the adapter and is ignored while no adapter exists.
                if(parkingTransactionAdapter!=null) parkingTransactionAdapter.LoadMoreData();
            }
        });

        if(parkingTransactionAdapter !=null) {
            list_transactionHistory.setAdapter(parkingTransactionAdapter);
            list_transactionHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The click handler is the activity's top-up specific one, called with the row
                    // position.
                    parentActivity.DetermineClickAction_Transaction_Topup(position);
                }
            });
        }
        list_holder.setOnRefreshListener(this);
    }

    public void SetTransactionHistoryData(ArrayList<ParkingTransaction> transactions,int totalPage, String fetchUrl, String filterCategory){
        if (parentActivity == null)
            parentActivity = (Parking_Transaction_History) getActivity();

        parkingTransactions = transactions;
        parkingTransactionAdapter = new ParkingTransactionAdapter(getActivity(),parkingTransactions, totalPage, fetchUrl, filterCategory);
        // This dereferences list_holder without a check, so the view must be created before data
        // arrives.
        list_holder.setRefreshing(false);
        if (list_transactionHistory != null)
        {
            list_transactionHistory.setAdapter(parkingTransactionAdapter);
            list_transactionHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    parentActivity.DetermineClickAction_Transaction_Topup(position);
                }
            });
        }
    }

    public void SetVisualData(GenericAlert alert){
        // Needs the adapter from SetTransactionHistoryData; it gives the adapter the loading
        // indicator, retry button and alert.
        parkingTransactionAdapter.AssignViewData(view_loading, button_Retry, alert);
    }

    public void SetTransactionHeader(String accessToken, String phoneSpec){
        // Passes the token and phone spec to the adapter for its later page requests.
        parkingTransactionAdapter.SetTransactionHeaders(accessToken, phoneSpec);
    }

    @Override
    public void onRefresh() {
        // Index 1 tells the activity to refresh the top-up list.
        parentActivity.HandleRefresh(1);
    }
}
