package com.w38s;

/** The account's transactions screen, opened after a transaction is cancelled. */
public class TransactionsActivity extends BaseActivity {
}
