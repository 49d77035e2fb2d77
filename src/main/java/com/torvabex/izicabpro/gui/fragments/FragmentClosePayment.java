/*
 * Lets the driver settle a finished ride either from the customer's account or in cash.
 * onCreateView reads the fare, balance and flags from the fragment arguments and shows the fare
 * with a currency and format chosen from the user's appKey. It also wires banknote buttons that
 * add their face value to the cash field through incAmountpaid. Validation, from the button or the
 * keyboard's send action, goes through managePayment, which uses parseAmount to turn the typed
 * text back into a plain number and checks it against the part of the price the balance leaves.
 * managePayment then calls the activity's closePayment directly for account payments, or after a
 * confirmation dialog for cash. The paymentMode and balance fields are shared between these steps
 * and rewritten on each validation.
 */
package com.torvabex.izicabpro.gui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.torvabex.izicabpro.IzicabActivity;
import com.torvabex.izicabpro.R;

import java.text.DecimalFormat;
import java.text.ParseException;

/**
 * Manage the user close ride
 */
public class FragmentClosePayment extends Fragment {

    private static final String TAG = FragmentClosePayment.class.toString();

    private IzicabActivity activity;
    /**
     * Kept as text from the arguments; balance is parsed with Double.parseDouble in several places
     * and compared to "0" as a string, so it must be present and numeric.
     */
    private String balance,amountPaidByUser,amountResa; //User balance
    private String resaId;
    private int accountAvailable; // user account available
    /**
     * Starts in account mode; managePayment recomputes it from the typed text on every validation,
     * so an earlier choice does not carry over.
     */
    private String paymentMode = "ACC";
    /**
     * Stays 0.0 when the arguments carry no "price" key.
     */
    private Double price = 0.0;
    private String paidStatus;
    public String currency;

    // Views
    private TextView invoicing;
    private TextView message;
    private RelativeLayout cashLayout;
    private RelativeLayout accountLayout;
    private ImageView cashChoice;
    private ImageView accountChoice;
    private LinearLayout cashinput;
    private EditText amountpaid;
    private Button clearAmount;
    private Button validate;
    private TextView close_payment_amountpaid_before,close_payment_balance_amount,close_payment_amount_resa;
    private RelativeLayout close_payment_balance;
    /**
     * "1" marks a ride created by the provider, which forces cash and hides the balance row; "0"
     * allows the account path. It is compared with equals, so the argument must be supplied.
     */
    public String iscreatedbyprovider;

    private ImageView close_payment_button_10000,close_payment_button_5000,close_payment_button_2000,close_payment_button_1000,close_payment_button_500;

    /**
     * Grouping pattern with no decimals; it is both the display format for FCFA amounts and the
     * parser used by parseAmount.
     */
    private static final DecimalFormat PRICE_FORMAT_0 = new DecimalFormat("#,###");
    private static final DecimalFormat PRICE_FORMAT_1 = new DecimalFormat("#,###.0");
    private static final DecimalFormat PRICE_FORMAT_2 = new DecimalFormat("#,###.00");


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {


        // Inflate layout
        View rootView = inflater.inflate(R.layout.close_payment, container, false);

        // View references
        invoicing = (TextView) rootView.findViewById(R.id.close_amount_textview);
        message = (TextView) rootView.findViewById(R.id.close_textview);
        cashLayout = (RelativeLayout) rootView.findViewById(R.id.close_payment_cash_choice);
        cashinput = (LinearLayout) rootView.findViewById(R.id.close_payment_input);
        amountpaid = (EditText) rootView.findViewById(R.id.close_payment_amountpaid);
        clearAmount = (Button) rootView.findViewById(R.id.close_payment_amountpaid_clear);
        validate = (Button) rootView.findViewById(R.id.close_payment_validate);
        close_payment_amountpaid_before = (TextView) rootView.findViewById(R.id.close_payment_amountpaid_before);
        close_payment_balance = (RelativeLayout) rootView.findViewById(R.id.close_payment_balance);
        close_payment_balance_amount = (TextView) rootView.findViewById(R.id.close_payment_balance_amount);
        close_payment_amount_resa = (TextView) rootView.findViewById(R.id.close_payment_amount_resa);


        //Gestion des différentes entrées 10000,5000,2000,1000,500 (les icones)
        close_payment_button_10000 = (ImageView) rootView.findViewById(R.id.close_payment_button_10000);
        // Each banknote button shows its value as bold 18-point text on a round coloured badge;
        // the 1000 and 500 badges use black text instead of the default.
        TextDrawable Text10000 = TextDrawable.builder()
                .beginConfig()
                .fontSize(18)
                .bold()
                .endConfig()
                .buildRound("10000", Color.parseColor("#DB1702"));
        close_payment_button_10000.setImageDrawable(Text10000);

        close_payment_button_5000 = (ImageView) rootView.findViewById(R.id.close_payment_button_5000);
        TextDrawable Text5000 = TextDrawable.builder()
                .beginConfig()
                .fontSize(18)
                .bold()
                .endConfig()
                .buildRound("5000", Color.parseColor("#16B84E"));
        close_payment_button_5000.setImageDrawable(Text5000);

        close_payment_button_2000 = (ImageView) rootView.findViewById(R.id.close_payment_button_2000);
        TextDrawable Text2000 = TextDrawable.builder()
                .beginConfig()
                .fontSize(18)
                .bold()
                .endConfig()
                .buildRound("2000", Color.parseColor("#357AB7"));
        close_payment_button_2000.setImageDrawable(Text2000);

        close_payment_button_1000 = (ImageView) rootView.findViewById(R.id.close_payment_button_1000);
        TextDrawable Text1000 = TextDrawable.builder()
                .beginConfig()
                .fontSize(18)
                .textColor(Color.BLACK)
                .bold()
                .endConfig()
                .buildRound("1000", Color.parseColor("#FFCB60"));
        close_payment_button_1000.setImageDrawable(Text1000);

        close_payment_button_500 = (ImageView) rootView.findViewById(R.id.close_payment_button_500);
        TextDrawable Text500 = TextDrawable.builder()
                .beginConfig()
                .fontSize(18)
                .textColor(Color.BLACK)
                .bold()
                .endConfig()
                .buildRound("500", Color.parseColor("#BBD2E1"));
        close_payment_button_500.setImageDrawable(Text500);


        // Parent activity
        activity = (IzicabActivity) getActivity();

        // we retrieve the payment data from the bundle
        Bundle b = getArguments();
        // Each key is optional here; a missing one leaves the field at its initial value (price
        // 0.0, accountAvailable 0, the strings null).
        if(b.containsKey("price"))
            price = b.getDouble("price");
        if(b.containsKey("status"))
            paidStatus = b.getString("status");
        if(b.containsKey("accountAvailable"))
            accountAvailable = b.getInt("accountAvailable");
        if(b.containsKey("resaId"))
            resaId = b.getString("resaId");
        if(b.containsKey("balance"))
            balance = b.getString("balance");
        if(b.containsKey("amountpaid"))
            amountPaidByUser = b.getString("amountpaid");
        if(b.containsKey("amountresa"))
            amountResa = b.getString("amountresa");
        if(b.containsKey("iscreatedbyprovider"))
            iscreatedbyprovider = b.getString("iscreatedbyprovider");

        // Clear amount by user clicking on cross
        clearAmount.setOnClickListener(new View.OnClickListener() {
           // Writing "0.0" rather than clearing the field means managePayment later sees non-empty
           // text and treats it as a cash amount, not an account payment.
           @Override
           public void onClick(View view) {

               // Reset to zero
               amountpaid.setText("0.0");
           }
        });


            ((IzicabActivity)getActivity()).getReservationData(resaId);


            DecimalFormat priceFormat;
            // An appKey equal to this fixed value selects euros with one decimal; any other key
            // selects FCFA with no decimals. incAmountpaid makes the same choice for the amount
            // field.
            if(((IzicabActivity)getActivity()).getUserData().appKey.equals("12345")) {
                currency = "€";
                priceFormat = PRICE_FORMAT_1;
            } else {
                currency = "FCFA";
                priceFormat = PRICE_FORMAT_0;
            }

            // When the balance exceeds the price, the balance row is hidden. Otherwise the row
            // shows the shortfall as a raw double: price 5000 with balance "2000" shows "3000.0".
            if(Double.parseDouble(balance)>price) {
                close_payment_balance_amount.setText(balance);
                close_payment_balance.setVisibility(View.GONE);
            } else {
                close_payment_balance_amount.setText(""+(price-Double.parseDouble(balance)));
            }

            // Provider-created rides start in cash mode with no balance row, overriding what the
            // balance check just set.
            if(iscreatedbyprovider.equals("1")) {
                paymentMode = "CASH";
                close_payment_balance.setVisibility(View.GONE);
            }

            close_payment_amountpaid_before.setText(amountPaidByUser);
            close_payment_amount_resa.setText(amountResa);

            // For example, 12500 in FCFA mode is shown as "12,500 FCFA" in an English locale; the
            // grouping separator follows the default locale.
            invoicing.setText(priceFormat.format(price)+" "+currency);

            // Green means the balance alone covers the fare and the account path is open.
            if(price <= Double.parseDouble(balance) && iscreatedbyprovider.equals("0")){
                invoicing.setTextColor(Color.GREEN);
            }

            message.setText(R.string.close_payment_text);

            // cash line clicked
            cashLayout.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Choosing cash reveals the input and restarts the amount at "0.0", dropping
                    // any earlier entry.
                    paymentMode = "CASH";
                    cashinput.setVisibility(View.VISIBLE);
                    amountpaid.setText("0.0");
                }
            });


            // The keyboard's send action runs the same validation as the button; other actions
            // return false so the system handles them.
            amountpaid.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_SEND) {

                        managePayment();

                        handled = true;
                    }
                    return handled;
                }
            });



            // validate button clicked
            validate.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            managePayment();


                        }
                    });



        //Billet de 10 000
        close_payment_button_10000.setOnClickListener(
                new View.OnClickListener() {
                    // Each banknote button adds its face value to what is already in the field;
                    // incAmountpaid reformats the total.
                    @Override
                    public void onClick(View v) {
                        incAmountpaid(10000);
                    }

                });

        //Billet de 5 000
        close_payment_button_5000.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        incAmountpaid(5000);
                    }

                });

        //Billet de 2 000
        close_payment_button_2000.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        incAmountpaid(2000);
                    }

                });

        //Billet de 1 000
        close_payment_button_1000.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        incAmountpaid(1000);
                    }

                });

        //Billet de 500
        close_payment_button_500.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        incAmountpaid(500);
                    }

                });

        return rootView;
    }



    /**
     * Empty amount text means an account payment, and any other text means a cash payment for the
     * parsed sum. A provider-created ride forces cash and sets balance to "0", so the required
     * cash becomes the full price. The outcome is then decided in order. No balance and no amount
     * asks for the amount. A cash sum below price minus balance is refused: price 5000, balance
     * "2000" and typed "2,500" give 2500 < 3000. Anything else closes the payment.
     */
    public void managePayment() {

        // sum stays 0.0 on the account path, which the shortfall check skips because that check
        // also requires non-empty text.
        Double sum = 0.0;

        // Read back as the note buttons write it, so "10,000" or "10 000" becomes "10000".
        final String amountText = parseAmount(amountpaid.getText().toString());


        // parseAmount returns "" only for empty or all-whitespace text, so "0.0" still counts as a
        // cash entry.
        if (!amountText.equals("")) {
            sum = Double.parseDouble(amountText);
            paymentMode = "CASH";
        } else {
            paymentMode = "ACC";
        }

        if (iscreatedbyprovider.equals("1")) {
            paymentMode = "CASH";
            // This overwrites the field, so later calls also see a zero balance.
            balance = "0";
        }

        if (balance.equals("0") && amountText.equals("")) {
            ((IzicabActivity)getActivity()).message("Infos", "Veuillez entrer le montant payé par le client");
        } else if (sum< price - Double.parseDouble(balance) && !amountText.equals("")) {
            ((IzicabActivity)getActivity())
                    .message("Infos", getString(R.string.close_amount_check_text));
        } else {

            // Cash needs a confirmation dialog, which shows the text as typed. closePayment runs
            // only on the positive button and receives the amount as a plain number.
            if(!amountText.equals("")) {
                AlertDialog dialog =
                        new AlertDialog.Builder((IzicabActivity) getActivity())
                                .setTitle(getString(R.string.close_payment_validation_title))
                                .setMessage("Confirmez vous avoir reçu la somme de " + amountpaid.getText().toString() + " " + currency)
                                .setPositiveButton(getString(R.string.general_confirm), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Close the payment
                                        ((IzicabActivity) getActivity())
                                                .closePayment(resaId, paymentMode, amountText);
                                    }
                                })
                                .setNegativeButton(getString(R.string.general_cancel), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Nothing to do if the user chooses not to
                                    }
                                })
                                .create();

                dialog.show();
            } else {
                // Account path: closes with mode "ACC" and the empty amount text; provider rides
                // are refused here instead.
                if (iscreatedbyprovider.equals("0")) {
                    ((IzicabActivity) getActivity())
                            .closePayment(resaId, paymentMode, amountText);
                } else {
                    activity.message("Infos", "Veuillez entrer le montant payé par le client");
                }
            }

        }
    }





    /**
     * Called when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    /**
     * Adds a banknote value to the field and writes the total back grouped: "10,000" reads as
     * 10000 through parseAmount, plus 5000 is written as "15,000". An empty field starts from 0.
     */
    private void incAmountpaid(int incValue) {

        Double sum;

        if(!amountpaid.getText().toString().equals("")) {
            sum = Double.parseDouble(parseAmount(amountpaid.getText().toString()));
        } else {
            sum = 0.0;
        }

        sum = sum + incValue;

        // Same format choice as onCreateView: one decimal for the fixed appKey and none otherwise,
        // so euro totals show as, e.g., "1,500.0".
        DecimalFormat priceFormat = PRICE_FORMAT_0;
        if(((IzicabActivity)getActivity()).getUserData().appKey.equals("12345")) {
            priceFormat = PRICE_FORMAT_1;
        }

        amountpaid.setText(priceFormat.format(sum));
    }

    /**
     * The amount as incAmountpaid formats it (grouped, in the default locale), as a plain number;
     * "" when nothing is typed. Text that is no number is returned as it is.
     */
    private String parseAmount(String text) {
        // Every whitespace character is removed first, so "10 000" with spaces as grouping reaches
        // the parser as "10000".
        text = text.replaceAll("\\s+", "");
        try {
            // DecimalFormat.parse yields a Long for whole values and a Double otherwise, so
            // "10,000" becomes "10000" and the result is plain text that Double.parseDouble
            // accepts.
            return text.equals("") ? "" : PRICE_FORMAT_0.parse(text).toString();
        } catch (ParseException e) {
            // On failure the text is returned with its whitespace already removed.
            return text;
        }
    }



}
