package com.welvanex.fenvomex;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Abstract base class for dialog activities that provides a common structure
 * with a title bar and action button.
 */
public abstract class BaseDialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hooks run inside onCreate, so they cannot depend on state a subclass sets after
        // super.onCreate.
        setContentView(R.layout.dialog_custom_base);
        
        // Set title
        TextView titleView = findViewById(R.id.dialog_title);
        titleView.setText(getDialogTitle());
        
        // Set up action button
        FrameLayout actionContainer = findViewById(R.id.dialog_action_container);
        View actionButton = getActionButton();
        // With null, the layout's default action content is left in place.
        if (actionButton != null) {
            actionContainer.removeAllViews();
            actionContainer.addView(actionButton);
        }
        
        // Set up content
        FrameLayout contentContainer = findViewById(R.id.dialog_content_container);
        // The content is inflated against the container for layout params but not attached, then
        // added explicitly after the container is cleared.
        View contentView = getLayoutInflater().inflate(getContentLayoutId(), contentContainer, false);
        contentContainer.removeAllViews();
        contentContainer.addView(contentView);
        
        // Call hook for subclass customization
        onContentViewCreated(contentView);
    }
    
    /**
     * Returns the title to display in the dialog header.
     */
    protected abstract String getDialogTitle();
    
    /**
     * Returns a View for the action button, or null to keep the default container content.
     */
    protected abstract View getActionButton();
    
    /**
     * Returns the layout resource ID for the dialog content.
     */
    protected abstract int getContentLayoutId();
    
    /**
     * Called after the content view has been created and added to the layout.
     * Subclasses should find and configure their UI elements here.
     * 
     * @param contentView The inflated content view
     */
    protected abstract void onContentViewCreated(View contentView);
}
