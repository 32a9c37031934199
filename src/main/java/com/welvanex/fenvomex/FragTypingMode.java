/*
 * Lets the user set typing feedback options and pick how to practise a verse. Four toggles persist
 * illustrations, vibration, beep and heat map preferences as soon as they change. The buttons
 * store a typing mode, or a flash-card flag, in preferences and pop back to the previous fragment,
 * which is the only way the choice is handed on. Illustrations, heat maps and problem areas need a
 * license. For unlicensed users these revert the toggle or skip the action, and show an upgrade
 * prompt that can open FragUpgrade.
 */
package com.welvanex.fenvomex;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welvanex.fragment_stack.BottomNavigationController;

public class FragTypingMode extends STFragment {

	private String sVerseGuid;
	private String sVerseReference;
	/**
	 * Read once in onCreate, so a license change made while this fragment exists is not seen until
	 * it is recreated.
	 */
	private boolean bIsLicensed;
	/**
	 * Cleared around the programmatic uncheck of the heat map toggle, so the callback that uncheck
	 * triggers returns early.
	 */
	private boolean bListenForHeatMapCheckChanged = true;
	private FragmentActivity context;
	

	public FragTypingMode() {
		// Required empty public constructor
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		setScreenTitle("FragTypingMode");
		
		Bundle bundle = getArguments();
		// getArguments() must not be null and is expected to carry "sVerseGuid" and
		// "sVerseReference".
		sVerseGuid = bundle.getString("sVerseGuid");
		sVerseReference = bundle.getString("sVerseReference");
        bIsLicensed = Utilities.isLicensed(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frag_typing_mode, container, false);
		setTitle("Typing Mode");
		((TextView)rootView.findViewById(R.id.tvReference)).setText(sVerseReference);

		final ToggleButton tbIllustrations = (ToggleButton) rootView.findViewById(R.id.tbIllustrations);
		// Illustrations default to on when the preference has never been saved.
		tbIllustrations.setChecked(Utilities.GetPreferenceBoolean("ShowIllustrations", true, context));
		tbIllustrations.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unlicensed users cannot turn illustrations on. The toggle is forced off, an
				// upgrade prompt is shown, and the preference is left unwritten.
				if(!bIsLicensed){
					tbIllustrations.setChecked(false);
					new AlertStacked(context)
						.setTitle(getResources().getString(R.string.typing_upgrade_title))
					    .setMessage(getResources().getString(R.string.typing_upgrade_illustrations))
					    .setPositiveButton(getResources().getString(R.string.typing_upgrade_btn), new android.content.DialogInterface.OnClickListener() {
						   	public void onClick(DialogInterface dialog, int which) {
                                Utilities.HideKeyboard(context);
						   		Utilities.transact(context, new FragUpgrade(), "FragUpgrade", false);
						   	}
					    })
					    .setNeutralButton(getResources().getString(R.string.typing_upgrade_no), null)
					    .setCancelable(true)
					    .show();
					} else {
						Utilities.SavePreferenceBoolean("ShowIllustrations", isChecked, getActivity());
					}
				}
			});

		final ToggleButton tbVibration = (ToggleButton) rootView.findViewById(R.id.tbVibration);
		// Vibration defaults to on and beeping to off. Both are saved directly on every change,
		// with no license check.
		tbVibration.setChecked(Utilities.GetPreferenceBoolean("VibrateOnError", true, getActivity()));
		tbVibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked)
			{
				Utilities.SavePreferenceBoolean("VibrateOnError", isChecked, getActivity());
			}
		});

		final ToggleButton tbBeep = (ToggleButton) rootView.findViewById(R.id.tbBeep);
		tbBeep.setChecked(Utilities.GetPreferenceBoolean("BeepOnError", false, getActivity()));
		tbBeep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked)
			{
				Utilities.SavePreferenceBoolean("BeepOnError", isChecked, getActivity());
			}
		});
		
		final ToggleButton tbHeatMap = (ToggleButton) rootView.findViewById(R.id.tbHeatMap);
		// The heat map default follows the license, so it starts on for licensed users and off for
		// others when no value has been saved.
		tbHeatMap.setChecked(Utilities.GetPreferenceBoolean("ShowHeatMap", bIsLicensed, getActivity()));
		tbHeatMap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked)
			{
				if (!bListenForHeatMapCheckChanged)
					return;
					
				if (!bIsLicensed)
				{
					// The order matters: the flag goes false before setChecked(false) and true
					// after it. Otherwise the nested callback would run this branch again and show
					// a second prompt.
					bListenForHeatMapCheckChanged = false;
					tbHeatMap.setChecked(false);
					bListenForHeatMapCheckChanged = true;
					new AlertStacked(context)
					.setTitle(getResources().getString(R.string.typing_upgrade_title))
				    .setMessage(getResources().getString(R.string.typing_upgrade_maps))
				    .setPositiveButton(getResources().getString(R.string.typing_upgrade_btn), new android.content.DialogInterface.OnClickListener() {
					   	public void onClick(DialogInterface dialog, int which) {
                            Utilities.HideKeyboard(context);
                            Utilities.transact(context, new FragUpgrade(), "FragUpgrade", false);
					   	}
				    })
				    .setNeutralButton(getResources().getString(R.string.typing_upgrade_no), null)
				    .setCancelable(true)
				    .show();
					} else {
						// Only licensed users reach this branch, so only they write the
						// ShowHeatMap preference.
						Utilities.SavePreferenceBoolean("ShowHeatMap", isChecked, getActivity());
					}
				}
			});

		final Button btnFlashcards = (Button) rootView.findViewById(R.id.btnFlashCards);
		btnFlashcards.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				bActionTaken = true;
				flashCards();

			}
		});
		
		final Button cmdTypeIt = (Button) rootView.findViewById(R.id.btnTypeIt);  
		cmdTypeIt.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				bActionTaken = true;
				setTypingMode("Type", false);
			}  
		});
		
		final Button cmdMemorizeIt = (Button) rootView.findViewById(R.id.btnMemorizeIt);
		cmdMemorizeIt.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				bActionTaken = true;
				setTypingMode("Memorize", false);
			}  
		});
		
		final Button btnMasterIt = (Button) rootView.findViewById(R.id.btnMasterIt);
		btnMasterIt.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				bActionTaken = true;
				setTypingMode("Master", false);
			}
		});

		final Button btnProblemAreas = (Button) rootView.findViewById(R.id.btnProblemAreas);
		btnProblemAreas.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				bActionTaken = true;
				// Unlicensed users get the heat map upgrade prompt and stay on this screen.
				// Licensed users store the problem-areas mode string exactly as written here.
				if (!bIsLicensed)
				{
					new AlertStacked(context)
						.setTitle(getResources().getString(R.string.typing_upgrade_title))
					    .setMessage(getResources().getString(R.string.typing_upgrade_maps))
					    .setPositiveButton(getResources().getString(R.string.typing_upgrade_btn), new android.content.DialogInterface.OnClickListener() {
						   	public void onClick(DialogInterface dialog, int which) {
                                Utilities.HideKeyboard(context);
						   		Utilities.transact(context, new FragUpgrade(), "FragUpgrade", false);
						   	}
					    })
					    .setNeutralButton(getResources().getString(R.string.typing_upgrade_no), null)
					    .setCancelable(true)
					    .show();
				}
				else
				{
					setTypingMode("PorblemAreas", false);
				}
			}
		});
				
		return rootView;
	}

	private boolean bActionTaken = false;       // track whether any action has been taken during this lifespan

	@Override
	public void onPause() {
		super.onPause();
	};

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When the fragment is restored from saved state, the keyboard is hidden after 250 ms.
		// Otherwise it is hidden at once.
		if(savedInstanceState!=null){
			new Handler().postDelayed(new Runnable() {
				public void run() {
					Utilities.HideKeyboard(getActivity());
				}
			}, 250);
		}else{
			Utilities.HideKeyboard(getActivity());
		}
	}

	/**
	 * Writes the mode and the is_from_typing_mode flag, then pops back. Unlike the version in
	 * FragTypingComplete, it leaves the cmdNext preference untouched.
	 */
	private void setTypingMode(String sTypingMode, boolean bStartOver)
	{
		Utilities.SavePreferenceString("typing_mode", sTypingMode, context);
		Utilities.SavePreferenceBoolean("is_from_typing_mode", true, context);
		BottomNavigationController.getInstance().popFragment();
	}
	
	
	private void flashCards()
	{
		// Sets the flash-card flag and leaves the stored typing_mode as it was.
		Utilities.SavePreferenceBoolean("is_from_typing_mode", true, context);
		Utilities.SavePreferenceBoolean("is_flash_card", true, context);
		BottomNavigationController.getInstance().popFragment();
	}
}
