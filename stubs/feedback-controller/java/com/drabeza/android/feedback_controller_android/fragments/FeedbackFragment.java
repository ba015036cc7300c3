/*
 * Stand-in for the maker's feedback library (feedback_controller_android), which can not be had:
 * a screen with a feedback text field and a send button that hands the text to the Kiwi SDK's
 * feedback module.
 */
package com.drabeza.android.feedback_controller_android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.drabeza.kiwi.sdk.api.impl.KiwiFeedbackManagementImpl;
import com.drabeza.kiwi.sdk.api.model.Feedback;

public class FeedbackFragment extends Fragment {

    private EditText feedbackText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        feedbackText = new EditText(getActivity());
        feedbackText.setHint("Conte o que você achou do aplicativo");
        feedbackText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        feedbackText.setMinLines(4);
        layout.addView(feedbackText);

        Button sendButton = new Button(getActivity());
        sendButton.setText("Enviar");
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send();
            }
        });
        layout.addView(sendButton);
        return layout;
    }

    private void send() {
        String text = feedbackText.getText().toString().trim();
        if (text.isEmpty()) {
            Toast.makeText(getActivity(), "Escreva sua mensagem antes de enviar.", Toast.LENGTH_LONG).show();
            return;
        }
        new KiwiFeedbackManagementImpl(getActivity()).track(new Feedback(text));
        feedbackText.setText("");
        Toast.makeText(getActivity(), "Obrigado! Sua mensagem foi enviada.", Toast.LENGTH_LONG).show();
    }
}
