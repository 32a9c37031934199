/*
 * Runs a two-step onboarding screen. Step 1 lets the user pick a primary goal from two fixed
 * cards, plus a familiarity level and a study-help choice from cards built for each enum constant.
 * Step 2 hides those sections and shows three review cards chosen from those picks. The picks live
 * in three fields seeded from onboardingData in onCreate, and each new pick is written back to
 * onboardingData at once. currentStep decides which setup method runs. The Continue and Back
 * buttons and the system back callback move it between 1 and 2 and store the matching step in
 * onboardingData, which onCreate reads to restart on step 2.
 */
package com.welvanex.fenvomex.onboarding;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.welvanex.fenvomex.R;
import com.welvanex.fenvomex.onboarding.OnboardingData.DeeperStudy;
import com.welvanex.fenvomex.onboarding.OnboardingData.Familiarity;
import com.welvanex.fenvomex.onboarding.OnboardingData.PrimaryGoal;
import com.welvanex.fenvomex.util.Logger;

/**
 * FragPersonalization - Personalization screen (two-step flow)
 */
public class FragPersonalization extends BaseOnboardingFragment {

	/**
	 * Log tag passed to every Logger.log call in this fragment.
	 */
	private static final String TAG = "FragPersonalization";

	// UI Components
	private TextView stepIndicator;
	private TextView headerTitle;
	private TextView headerSubtitle;

	/**
	 * A LinearLayout rather than a Button, but it gets its click action through
	 * setButtonClickListener just like btnContinue.
	 */
	private LinearLayout btnBack;
	private Button btnContinue;
	/**
	 * Both steps share this one scroll view, so each step setup scrolls it back to the top.
	 */
	private ScrollView mainScrollView;

	// Step 1 UI Components
	private CardView cardQuickScripture;
	/**
	 * The two goal cards are fixed in the layout, unlike the familiarity and study cards, so
	 * updateCardSelection first looks for their circle and checkmark under goal-specific ids.
	 */
	private CardView cardInDepthStudy;

	// Step 2 UI Components
	// Dynamic step 2 content will be created in code

	// Dynamic containers for cards
	private LinearLayout familiarityCardsContainer;
	/**
	 * Both containers are cleared and refilled on each step 1 setup; every child carries its enum
	 * constant as a tag, which the update*Selection loops read back.
	 */
	private LinearLayout studyCardsContainer;

	// Dynamic content containers
	private LinearLayout reviewsContainer;

	// State variables
	private int currentStep = 1; // 1 or 2 for two-step flow
	/**
	 * These defaults hold only until onCreate replaces all three with values from onboardingData;
	 * card highlighting and review choice read these fields, not onboardingData.
	 */
	private PrimaryGoal selectedGoal = PrimaryGoal.QUICK_SCRIPTURE;
	private Familiarity selectedFamiliarity = Familiarity.BEGINNER;
	private DeeperStudy selectedStudy = DeeperStudy.DEFINITELY;

	// Review data class for personalized reviews
	private static class ReviewData {
		/**
		 * createReviewCard wraps text in quotes and prefixes author with a dash.
		 */
		String text;
		String author;
		/**
		 * Starts empty and is filled by getPersonalizedReview after the review text is chosen.
		 */
		String intro; // Personalized intro phrase

		ReviewData(String text, String author) {
			this.text = text;
			this.author = author;
			this.intro = "";
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the step check and before any view exists, so the cards are first drawn with
		// the stored picks rather than the field defaults.
		loadExistingPreferences(); // Load existing preferences

		// Check if user is returning to step 2
		if (onboardingData.getCurrentStep() == OnboardingData.OnboardingStep.PERSONALIZATION_STEP_2) {
			// Only step 2 is restored; any other stored step leaves currentStep at 1.
			currentStep = 2;
		}

		Logger.log(TAG, "FragPersonalization created - Step: " + currentStep);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_personalization, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Order matters: setupClickListeners and both step setups use the views found in
		// initializeViews.
		initializeViews(view);
		setupClickListeners();

		// Setup based on current step
		if (currentStep == 2) {
			// Starting on step 2 skips setupStep1UI, so the familiarity and study containers stay
			// empty until the user goes back to step 1.
			setupStep2UI();
		} else {
			setupStep1UI();
		}

		// Add back pressed callback for step navigation
		requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				// Same step logic as onBackClicked: back on step 2 returns to step 1 and stores
				// that step in onboardingData.
				if (currentStep == 2) {
					// Go back to step 1
					currentStep = 1;
					setupStep1UI();
					onboardingData.setCurrentStep(OnboardingData.OnboardingStep.PERSONALIZATION_STEP_1);
				} else {
					// Step 1, allow normal back navigation
					setEnabled(false);
					requireActivity().onBackPressed();
				}
			}
		});

		Logger.log(TAG, "FragPersonalization view created - Step: " + currentStep);
	}

	private void initializeViews(View view) {
		// Progress indicator
		stepIndicator = view.findViewById(R.id.step_indicator);

		// Header
		headerTitle = view.findViewById(R.id.header_title);
		headerSubtitle = view.findViewById(R.id.header_subtitle);

		btnBack = view.findViewById(R.id.btn_back);
		btnContinue = view.findViewById(R.id.btn_continue);
		mainScrollView = view.findViewById(R.id.main_scroll_view);

		// Step 1 UI Elements
		cardQuickScripture = view.findViewById(R.id.card_quick_scripture);
		cardInDepthStudy = view.findViewById(R.id.card_in_depth_study);

		// Step 2 UI Elements
		// Dynamic step 2 content will be created in code

		// Dynamic containers
		familiarityCardsContainer = view.findViewById(R.id.familiarity_cards_container);
		studyCardsContainer = view.findViewById(R.id.study_cards_container);

		// Standard button styling
		setupButtonStyling(btnContinue, true);
	}

	/**
	 * The goal cards are wired once here; cards built in code get their listeners in
	 * createSelectionCard.
	 */
	private void setupClickListeners() {
		// Navigation
		setButtonClickListener(btnBack, "back", this::onBackClicked);
		setButtonClickListener(btnContinue, "continue", this::onContinueClicked);

		// Step 1 - Goal selection
		setButtonClickListener(cardQuickScripture, "goal_quick_scripture", () -> selectGoal(PrimaryGoal.QUICK_SCRIPTURE));
		setButtonClickListener(cardInDepthStudy, "goal_in_depth_study", () -> selectGoal(PrimaryGoal.IN_DEPTH_STUDY));
	}

	/**
	 * Runs on first display and on every return from step 2, so it rebuilds the dynamic cards
	 * rather than adding to them.
	 */
	private void setupStep1UI() {
		// Update progress indicator
		stepIndicator.setText("Step 1 of 2");

		// Header
		headerTitle.setText("Personalize Your Experience");
		headerSubtitle.setText("Help us customize the perfect Bible memorization experience for your goals.");

		// Show step 1 elements
		View goalSection = findViewById(R.id.goal_section);
		View familiaritySection = findViewById(R.id.familiarity_section);
		View studySection = findViewById(R.id.study_section);

		// findViewById gives null when the fragment has no view, hence the null checks on each
		// section.
		if (goalSection != null) goalSection.setVisibility(View.VISIBLE);
		if (familiaritySection != null) familiaritySection.setVisibility(View.VISIBLE);
		if (studySection != null) studySection.setVisibility(View.VISIBLE);

		// Hide dynamic content containers
		if (reviewsContainer != null) {
			// reviewsContainer stays null until step 2 has been shown once.
			reviewsContainer.setVisibility(View.GONE);
		}

		// Auto-scroll to top after layout is ready
		if (mainScrollView != null) {
			// Posting defers the scroll until after the pending layout pass, when the sections
			// just made visible have their sizes.
			mainScrollView.post(() -> {
				mainScrollView.scrollTo(0, 0);
			});
		}

		// Create familiarity cards dynamically
		createFamiliarityCards();

		// Create study help cards dynamically
		createStudyHelpCards();

		// Update visual selection
		updateGoalSelection();
		// The card builders already set the first highlight; these calls also refresh the two goal
		// cards, and the dynamic cards through their tags.
		updateFamiliaritySelection();
		updateStudySelection();

		Logger.log(TAG, "Step 1 UI setup complete");
	}

	private void createFamiliarityCards() {
		// Clearing first keeps a return from step 2 from adding a second set of cards.
		familiarityCardsContainer.removeAllViews();

		Familiarity[] familiarities = Familiarity.values();
		// One card per Familiarity constant in declaration order; each lambda captures its own
		// constant.
		for (Familiarity familiarity : familiarities) {
			View card = createSelectionCard(
					familiarity.getDisplayName(),
					familiarity.getSubtitle(),
					familiarity == selectedFamiliarity,
					() -> selectFamiliarity(familiarity)
			);
			// updateFamiliaritySelection matches cards to selectedFamiliarity through this tag.
			card.setTag(familiarity);
			familiarityCardsContainer.addView(card);
		}
	}

	private void createStudyHelpCards() {
		studyCardsContainer.removeAllViews();

		DeeperStudy[] studyOptions = DeeperStudy.values();
		// Same pattern as the familiarity cards, with getDescription as subtitle and tags read by
		// updateStudySelection.
		for (DeeperStudy option : studyOptions) {
			View card = createSelectionCard(
					option.getDisplayName(),
					option.getDescription(),
					option == selectedStudy,
					() -> selectStudy(option)
			);
			card.setTag(option);
			studyCardsContainer.addView(card);
		}
	}

	/**
	 * familiarityCardsContainer is passed only so the inflater can build layout params; with
	 * attachToRoot false the card is not added anywhere, and the caller adds it to its own
	 * container, which for study cards is a different one.
	 */
	private View createSelectionCard(String title, String subtitle, boolean isSelected, Runnable onClick) {
		// Inflate from existing layout (this is a reusable pattern)
		CardView card = (CardView) LayoutInflater.from(getContext())
				.inflate(R.layout.selection_card_item, familiarityCardsContainer, false);

		// Set text
		TextView titleView = card.findViewById(R.id.card_title);
		TextView subtitleView = card.findViewById(R.id.card_subtitle);
		View circleView = card.findViewById(R.id.selection_circle);
		ImageView checkmark = card.findViewById(R.id.selection_checkmark);

		titleView.setText(title);
		// The click label below comes from the title, lowercased with spaces turned to
		// underscores, so "My Title" gives "selection_my_title".
		subtitleView.setText(subtitle);

		// Update selection state
		updateCardSelection(card, isSelected);

		// Set click listener
		setButtonClickListener(card, "selection_" + title.toLowerCase().replace(" ", "_"), onClick);

		return card;
	}

	// Selection methods
	private void selectGoal(PrimaryGoal goal) {
		// The field and onboardingData change together, so the highlight, the reviews built later
		// and the stored data agree.
		selectedGoal = goal;
		onboardingData.setPrimaryGoal(goal);
		updateGoalSelection();
		// Locale.ROOT keeps the label the same in any device language, so IN_DEPTH_STUDY gives
		// "primary_goal_in_depth_study".
		trackButtonTap("primary_goal_" + goal.name().toLowerCase(java.util.Locale.ROOT));
		Logger.log(TAG, "Selected goal: " + goal);
	}

	private void selectFamiliarity(Familiarity familiarity) {
		selectedFamiliarity = familiarity;
		onboardingData.setFamiliarity(familiarity);
		updateFamiliaritySelection();
		trackButtonTap("familiarity_" + familiarity.name().toLowerCase(java.util.Locale.ROOT));
		Logger.log(TAG, "Selected familiarity: " + familiarity);
	}

	private void selectStudy(DeeperStudy study) {
		selectedStudy = study;
		onboardingData.setDeeperStudy(study);
		updateStudySelection();
		// Only DEFINITELY is tracked as "yes"; every other constant, such as NOT_INTERESTED, is
		// tracked as "no".
		trackButtonTap("study_help_" + (study == DeeperStudy.DEFINITELY ? "yes" : "no"));
		Logger.log(TAG, "Selected study: " + study);
	}

	// Visual selection updates
	private void updateGoalSelection() {
		// Each card compares against a different constant, so at most one of the two is
		// highlighted.
		updateCardSelection(cardQuickScripture, selectedGoal == PrimaryGoal.QUICK_SCRIPTURE);
		updateCardSelection(cardInDepthStudy, selectedGoal == PrimaryGoal.IN_DEPTH_STUDY);
	}

	private void updateFamiliaritySelection() {
		// Assumes every child has a Familiarity tag, which holds because only
		// createFamiliarityCards fills this container.
		for (int i = 0; i < familiarityCardsContainer.getChildCount(); i++) {
			View child = familiarityCardsContainer.getChildAt(i);
			Familiarity familiarity = (Familiarity) child.getTag();
			updateCardSelection((CardView) child, familiarity == selectedFamiliarity);
		}
	}

	private void updateStudySelection() {
		for (int i = 0; i < studyCardsContainer.getChildCount(); i++) {
			View child = studyCardsContainer.getChildAt(i);
			DeeperStudy study = (DeeperStudy) child.getTag();
			updateCardSelection((CardView) child, study == selectedStudy);
		}
	}

	/**
	 * Serves both the fixed goal cards and the inflated cards: for circle and checkmark it tries
	 * the two goal-specific ids first and then the generic one, and the first id found wins.
	 */
	private void updateCardSelection(CardView card, boolean isSelected) {
		// Update container colors
		if (isSelected) {
			// Selected cards get elevation 8 and the light red background; unselected ones get 2
			// and white.
			card.setCardElevation(8f);
			card.setCardBackgroundColor(getResources().getColor(R.color.background_light_red));
		} else {
			card.setCardElevation(2f);
			card.setCardBackgroundColor(getResources().getColor(android.R.color.white));
		}

		// Update selection circle/checkmark
		View selectionCircle = card.findViewById(R.id.circle_quick_scripture); // Goal cards
		if (selectionCircle == null) {
			selectionCircle = card.findViewById(R.id.circle_in_depth_study); // Goal cards
		}
		if (selectionCircle == null) {
			selectionCircle = card.findViewById(R.id.selection_circle); // Dynamic cards
		}

		ImageView checkmark = card.findViewById(R.id.checkmark_quick_scripture); // Goal cards
		if (checkmark == null) {
			checkmark = card.findViewById(R.id.checkmark_in_depth_study); // Goal cards
		}
		if (checkmark == null) {
			checkmark = card.findViewById(R.id.selection_checkmark); // Dynamic cards
		}

		if (selectionCircle != null) {
			selectionCircle.setSelected(isSelected);
		}

		if (checkmark != null) {
			// Selecting shows the checkmark and grows it from scale 0 to 1 over 200 ms;
			// deselecting hides it at once with no animation.
			checkmark.setVisibility(isSelected ? View.VISIBLE : View.GONE);
			if (isSelected) {
				// Animate checkmark
				ObjectAnimator scaleX = ObjectAnimator.ofFloat(checkmark, "scaleX", 0f, 1f);
				ObjectAnimator scaleY = ObjectAnimator.ofFloat(checkmark, "scaleY", 0f, 1f);
				scaleX.setDuration(200);
				scaleY.setDuration(200);
				scaleX.start();
				scaleY.start();
			}
		}

		// Scale animation
		float targetScale = isSelected ? 1.02f : 1.0f;
		// With one value, ofFloat animates from the card's current scale, so selecting grows it
		// from 1.0 to 1.02 and deselecting shrinks it back to 1.0.
		ObjectAnimator scaleX = ObjectAnimator.ofFloat(card, "scaleX", targetScale);
		scaleX.setDuration(200);
		scaleX.start();

		ObjectAnimator scaleY = ObjectAnimator.ofFloat(card, "scaleY", targetScale);
		scaleY.setDuration(200);
		scaleY.start();
	}

	// Navigation handlers
	private void onBackClicked() {
		// On step 1 this hands the press to the activity, so the back callback registered in
		// onViewCreated handles it.
		if (currentStep == 2) {
			// Back from step 2 to step 1
			currentStep = 1;
			setupStep1UI();
			onboardingData.setCurrentStep(OnboardingData.OnboardingStep.PERSONALIZATION_STEP_1);
		} else {
			// From step 1 to previous screen
			requireActivity().onBackPressed();
		}
	}

	private void onContinueClicked() {
		// The new step is stored before step 2 is built; on step 2, Continue leaves the screen
		// through navigateToNext.
		if (currentStep == 1) {
			// Move to step 2
			currentStep = 2;
			onboardingData.setCurrentStep(OnboardingData.OnboardingStep.PERSONALIZATION_STEP_2);
			setupStep2UI();
		} else {
			// Complete personalization and move to next screen
			navigateToNext();
		}
	}

	/**
	 * Step 1 data stays untouched; only the visible sections and the header change.
	 */
	private void setupStep2UI() {
		// Update progress indicator
		stepIndicator.setText("Step 2 of 2");

		// Header
		headerTitle.setText("You're in Great Company!");
		headerSubtitle.setText("See what users with similar goals are saying about their experience.");

		// Hide step 1 elements
		View goalSection = findViewById(R.id.goal_section);
		View familiaritySection = findViewById(R.id.familiarity_section);
		View studySection = findViewById(R.id.study_section);

		if (goalSection != null) goalSection.setVisibility(View.GONE);
		if (familiaritySection != null) familiaritySection.setVisibility(View.GONE);
		if (studySection != null) studySection.setVisibility(View.GONE);

		// Auto-scroll to top after layout is ready
		if (mainScrollView != null) {
			mainScrollView.post(() -> {
				// Animated, unlike the instant scroll in setupStep1UI.
				mainScrollView.smoothScrollTo(0, 0);
			});
		}

		// Create reviews container after goal section and show it
		createReviewsSection();

		Logger.log(TAG, "Step 2 UI setup complete - scrolled to top");
	}

	private void createReviewsSection() {
		// Create container for reviews after the goal section
		LinearLayout parentContainer = null;
		// A new container is built only when goal_section's parent is a LinearLayout; otherwise
		// parentContainer stays null and no reviews are added.
		if (findViewById(R.id.goal_section).getParent() instanceof LinearLayout) {
			parentContainer = (LinearLayout) findViewById(R.id.goal_section).getParent();
		}

		// The reviews are rebuilt on every visit to step 2, so they follow the current selections.
		if (reviewsContainer != null && reviewsContainer.getParent() instanceof ViewGroup) {
			((ViewGroup) reviewsContainer.getParent()).removeView(reviewsContainer);
		}
		// The new container is inserted at child index 1 of goal_section's parent.
		if (parentContainer != null) {
			// Create reviews container
			reviewsContainer = new LinearLayout(getContext());
			reviewsContainer.setOrientation(LinearLayout.VERTICAL);

			// Create personalized review cards based on user selections
			for (int i = 1; i <= 3; i++) {
				View reviewCard = createReviewCard(getPersonalizedReview(i));
				reviewsContainer.addView(reviewCard);

				// Add spacing between cards
				if (i < 3) {
					View spacer = new View(getContext());
					spacer.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							dpToPx(24)
					));
					reviewsContainer.addView(spacer);
				}
			}

			// Add after goal section
			parentContainer.addView(reviewsContainer, 1);
		}

		// Show reviews container
		if (reviewsContainer != null) {
			// Runs even when no new container was built, in which case it acts on whatever
			// reviewsContainer still refers to.
			reviewsContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Example: goal IN_DEPTH_STUDY, familiarity INTERMEDIATE and reviewNumber 2 give the intro
	 * "Hear from someone who was also growing in Bible memorization:" with the INTERMEDIATE quote.
	 */
	private ReviewData getPersonalizedReview(int reviewNumber) {
		// Get personalized introduction based on user's goal
		String goalIntro = selectedGoal == PrimaryGoal.QUICK_SCRIPTURE
				? "just for memorizing Scripture"
				: "to study and memorize Scripture";

		// Get personalized context based on user's familiarity level
		String familiarityContext = getFamiliarityText(selectedFamiliarity);

		ReviewData review = null;
		String personalizedIntro = "";

		switch (reviewNumber) {
			case 1:
				personalizedIntro = "From another user who wanted an app " + goalIntro + ":";
				review = getPrimaryGoalReview();
				break;
			case 2:
				personalizedIntro = "Hear from someone who was also " + familiarityContext + ":";
				review = getFamiliarityReview();
				break;
			case 3:
				// Intro depends on the deeper study choice
				String studyContext = selectedStudy == DeeperStudy.DEFINITELY
						? "From a user who loves the study features:"
						: "From someone focused on pure memorization:";
				personalizedIntro = studyContext;
				review = getDeeperStudyReview();
				break;
			default:
				// Numbers outside 1 to 3 give an empty review and intro; createReviewsSection asks
				// only for 1, 2 and 3.
				review = new ReviewData("", "");
				personalizedIntro = "";
				break;
		}

		// Set the personalized introduction in the review data
		review.intro = personalizedIntro;
		// The intro is set after the switch because every get*Review method returns a ReviewData
		// whose intro is empty.
		return review;
	}

	private String getFamiliarityText(Familiarity familiarity) {
		switch (familiarity) {
			case BEGINNER: return "just starting their journey";
			case INTERMEDIATE: return "growing in Bible memorization";
			case ADVANCED: return "experienced in memorizing Scripture";
			// Reached only by Familiarity constants other than the three listed.
			default: return "starting their journey";
		}
	}

	/**
	 * Chooses a fixed quote by the stored goal; any other constant gives an empty review.
	 */
	private ReviewData getPrimaryGoalReview() {
		switch (selectedGoal) {
			case QUICK_SCRIPTURE:
				return new ReviewData(
						"I used to write verses to memorize and read them over and over. Now I love the way this app helps you to memorize much quicker",
						"Reviewer_A"
				);
			case IN_DEPTH_STUDY:
				return new ReviewData(
						"The new Bible study tools are so helpful for understanding each verse. This app is the total package!",
						"Reviewer_B"
				);
			default:
				return new ReviewData("", "");
		}
	}

	/**
	 * Chooses by selectedFamiliarity, so review 2 changes whenever the familiarity pick changes
	 * before step 2.
	 */
	private ReviewData getFamiliarityReview() {
		switch (selectedFamiliarity) {
			case BEGINNER:
				return new ReviewData(
						"Downloaded about 3mins ago and I've already learned a couple verses! This is awesome!!",
						"Reviewer_C"
				);
			case INTERMEDIATE:
				return new ReviewData(
						"I've learned 200 verses in the last 12 months. I've wanted to get better in this area for 20yr. This app has been perfect!",
						"Reviewer_D"
				);
			case ADVANCED:
				return new ReviewData(
						"Very well designed, organized, and simple to use, but also has a ton of features available.",
						"Reviewer_E"
				);
			default:
				return new ReviewData("", "");
		}
	}

	/**
	 * Chooses by selectedStudy; constants other than the two listed give an empty review.
	 */
	private ReviewData getDeeperStudyReview() {
		switch (selectedStudy) {
			case DEFINITELY:
				return new ReviewData(
						"The easily accessible Bible study tools such as Bible Intelligence and cross referencing alone make this app a cut above the rest.",
						"Reviewer_F"
				);
			case NOT_INTERESTED:
				return new ReviewData(
						"I have tried almost all of the Bible memory apps out there and this is the one that has worked for me...really gets the job done of helping you memorize verses.",
						"Reviewer_G"
				);
			default:
				return new ReviewData("", "");
		}
	}

	/**
	 * Built entirely in code: intro, five stars, quoted text and author, stacked top to bottom
	 * with 16dp gaps.
	 */
	private View createReviewCard(ReviewData reviewData) {
		// Create review card with personalized styling
		androidx.cardview.widget.CardView reviewCard = new androidx.cardview.widget.CardView(getContext());
		LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		reviewCard.setLayoutParams(cardParams);
		// Sizes are converted at run time; at density 3.0 the 20dp radius is 60px.
		reviewCard.setRadius(dpToPx(20));
		reviewCard.setCardElevation(dpToPx(4));
		reviewCard.setCardBackgroundColor(getResources().getColor(android.R.color.white));

		// Create inner content layout
		LinearLayout contentLayout = new LinearLayout(getContext());
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setPadding(dpToPx(24), dpToPx(24), dpToPx(24), dpToPx(24));

		// Add personalized intro
		TextView introText = new TextView(getContext());
		introText.setText(reviewData.intro);
		introText.setTextColor(getResources().getColor(R.color.red_google));
		introText.setTextSize(15);
		introText.setTypeface(null, android.graphics.Typeface.BOLD);

		// Add rating stars
		LinearLayout starsLayout = new LinearLayout(getContext());
		starsLayout.setOrientation(LinearLayout.HORIZONTAL);

		// Always five stars; the rating is not part of ReviewData.
		for (int i = 0; i < 5; i++) {
			TextView star = new TextView(getContext());
			star.setText("★");
			star.setTextColor(getResources().getColor(android.R.color.holo_orange_light));
			star.setTextSize(14);
			starsLayout.addView(star);
		}

		// Add quote text
		TextView quoteText = new TextView(getContext());
		quoteText.setText("\"" + reviewData.text + "\"");
		quoteText.setTextColor(getResources().getColor(R.color.textColorPrimary));
		quoteText.setTextSize(16);
		// Adds 4dp of extra spacing between lines, with the multiplier left at 1.0.
		quoteText.setLineSpacing(dpToPx(4), 1.0f);

		// Add author
		TextView authorText = new TextView(getContext());
		authorText.setText("— " + reviewData.author);
		authorText.setTextColor(getResources().getColor(R.color.textColorSecondary));
		authorText.setTextSize(14);
		authorText.setTypeface(null, android.graphics.Typeface.BOLD);
		// Right-aligns the author line in left-to-right layouts.
		authorText.setGravity(Gravity.END);

		// Assemble the card
		contentLayout.addView(introText);
		addVerticalSpace(contentLayout, 16);
		contentLayout.addView(starsLayout);
		addVerticalSpace(contentLayout, 16);
		contentLayout.addView(quoteText);
		addVerticalSpace(contentLayout, 16);
		contentLayout.addView(authorText);

		reviewCard.addView(contentLayout);

		return reviewCard;
	}

	/**
	 * Gives a full-width empty view of the given dp height, used as a gap in vertical layouts.
	 */
	private void addVerticalSpace(LinearLayout parent, int dpHeight) {
		View spacer = new View(getContext());
		spacer.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				dpToPx(dpHeight)
		));
		parent.addView(spacer);
	}

	private int dpToPx(int dp) {
		// Rounds to the nearest pixel, so 24dp at density 2.625 gives 63px.
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}

	private View findViewById(int id) {
		// Returns null before onCreateView or after the view is destroyed, which is why callers
		// check the result.
		return getView() != null ? getView().findViewById(id) : null;
	}

	// Data management
	private void loadExistingPreferences() {
		// Load existing preferences from onboardingData
		selectedGoal = onboardingData.getPrimaryGoal();
		// Runs from onCreate before any view exists, replacing all three field defaults.
		selectedFamiliarity = onboardingData.getFamiliarity();
		selectedStudy = onboardingData.getDeeperStudy();
	}

	// Abstract method implementations
	@Override
	protected OnboardingData.OnboardingStep getOnboardingStep() {
		// Reflects currentStep at the moment of the call, so the answer changes as the user moves
		// between steps.
		return currentStep == 1 ?
				OnboardingData.OnboardingStep.PERSONALIZATION_STEP_1 :
				OnboardingData.OnboardingStep.PERSONALIZATION_STEP_2;
	}

	@Override
	protected String getAnalyticsScreenName() {
		// Gives "personalization_step1" or "personalization_step2" by the same currentStep test.
		return currentStep == 1 ? "personalization_step1" : "personalization_step2";
	}

	/**
	 * Static factory method for creating FragPersonalization
	 */
	public static FragPersonalization newInstance() {
		// Sets no arguments; the fragment reads all its state from onboardingData.
		return new FragPersonalization();
	}
}
