package com.fenvomex.bibleintelligence

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextSwitcher
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager

import com.welvanex.android.extensions.Preferences
import com.welvanex.bible_memory.bible_utilities.Versification
import com.welvanex.bible_memory.view_controllers.MemoryBiblePagerFragment
import com.welvanex.fragment_stack.BottomNavigationController
import com.welvanex.fenvomex.ActivityMain
import com.welvanex.fenvomex.DBAccess
import com.welvanex.fenvomex.R
import com.welvanex.fenvomex.Utilities
import com.welvanex.fenvomex.databinding.FragmentBibleIntelligenceBinding

import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.LinkResolverDef
import io.noties.markwon.Markwon
import io.noties.markwon.MarkwonConfiguration
import io.noties.markwon.core.MarkwonTheme
import io.noties.markwon.linkify.LinkifyPlugin

import java.net.URLDecoder

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class BibleIntelligenceFragment : Fragment() {
    
    companion object {
        private const val TAG = "BibleIntelligenceFragment"
        
        fun newInstance(
            book: String? = null,
            chapter: Int = 1,
            selectedVerses: IntArray? = null,
            translation: String? = null,
            verseReference: String? = null,
            launchingFragmentClass: String? = null,
            launchingFragmentTag: String? = null
        ): BibleIntelligenceFragment {
            return BibleIntelligenceFragment().apply {
                arguments = Bundle().apply {
                    book?.let { putString("book", it) }
                    putInt("chapter", chapter)
                    selectedVerses?.let { putIntArray("selectedVerses", it) }
                    translation?.let { putString("translation", it) }
                    verseReference?.let { putString("verseReference", it) }
                    launchingFragmentClass?.let { putString("launchingFragmentClass", it) }
                    launchingFragmentTag?.let { putString("launchingFragmentTag", it) }
                }
            }
        }
    }
    
    interface OnFragmentActionListener {
        fun onBibleIntelligenceClose()
        fun onBibleIntelligenceStarted()
    }
    
    /**
     * Updates the existing ViewModel with a new passage and refreshes the UI,
     * so an open instance can be reused instead of creating a new one.
     */
    fun updateWithNewArguments(
        book: String?,
        chapter: Int,
        selectedVerses: IntArray?,
        translation: String?,
        verseReference: String?
    ) {
        if (!verseReference.isNullOrEmpty()) {
            val translationSuffix = if (!translation.isNullOrEmpty()) " ($translation)" else " (KJV)"
            val displayText = verseReference + translationSuffix
            viewModel.setPassageAndFeature(displayText, BibleIntelligenceService.Feature.BibleCommentary)
        } else {
            val bookValue = book ?: ""
            val verses = selectedVerses ?: intArrayOf()
            val trans = translation ?: "KJV"
            if (bookValue.isNotEmpty()) {
                val displayText = buildPassageString(bookValue, chapter, verses, trans)
                viewModel.setPassageAndFeature(displayText, BibleIntelligenceService.Feature.BibleCommentary)
            }
        }
        viewModel.checkSubscriptionStatus()
        updateToolbarSubtitle(viewModel.content.value)
        updateControlsVisibility()
    }
    
    internal lateinit var viewModel: BibleIntelligenceViewModel
    internal var _binding: FragmentBibleIntelligenceBinding? = null
    private val binding get() = _binding!!
    
    private var markwon: Markwon? = null
    internal lateinit var featuresAdapter: FeaturesAdapter
    private var hasLoadedInitialContent = false
    private var actionListener: OnFragmentActionListener? = null
    private var bottomSheet: FreeDraggableBottomSheet? = null
    
    // Track if standard ActionBar was visible before we hid it
    private var wasStandardToolbarVisible = false
    
    // Track if toolbar title was visible before we hid it
    private var wasToolbarTitleVisible = false
    
    // Track if bible_toolbar was visible before we hid it
    private var wasBibleToolbarVisible = false
    
    // Track the original toolbar title so we can restore it
    private var originalToolbarTitle: String? = null
    
    // Track orientation changes so we can leave fullscreen when orientation flips (-1 = not yet known)
    private var currentOrientation = -1
    
    // Safe binding accessor that returns null when view isn't available
    private fun <T> withBinding(action: FragmentBibleIntelligenceBinding.() -> T): T? {
        return _binding?.let { action(it) }
    }
    
    fun setOnFragmentActionListener(listener: OnFragmentActionListener) {
        this.actionListener = listener
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentBibleIntelligenceBinding.inflate(inflater, container, false)
        return binding.root
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        currentOrientation = resources.configuration.orientation
        
        viewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return BibleIntelligenceViewModel(requireActivity()) as T
            }
        }).get(BibleIntelligenceViewModel::class.java)
        
        // Notify that Bible Intelligence was started
        actionListener?.onBibleIntelligenceStarted()
        
        setupMarkwon()
        setupCloseButton()
        setupRateLimitText()
        setupBottomSheet()
        setupObservers()
        setupFeaturesList()
        setupSubscriptionButton()
        setupPrivacyPolicyView()  // Initialize the privacy policy view
        setupControls()
        setupRatingButtons()
        setupVerseClickListener()
        // Keep static labels non-scaling
        applyFontScaleOverrideToStaticViews()
        
        // Hide content initially until terms are accepted
        binding.contentScrollView.visibility = View.GONE
        binding.bottomSheet.visibility = View.GONE
        binding.privacyPolicyView.visibility = View.GONE
        
        // Check terms acceptance before showing content or asking for it: agreeing pops the terms and builds this view again
        val username = Utilities.getUserName(requireContext())
        val termsAccepted = Preferences.getBoolean("BibleIntelligenceTermsAccepted_$username", false)
        
        if (!termsAccepted) {
            showInitialTermsAcceptance()
            return
        }
        
        // Get passage from arguments (verseReference takes precedence over book/chapter/verses)
        val verseReference = arguments?.getString("verseReference")
        if (!verseReference.isNullOrEmpty()) {
            val translation = arguments?.getString("translation")
            val translationSuffix = if (!translation.isNullOrEmpty()) " ($translation)" else " (KJV)"
            val displayText = verseReference + translationSuffix
            viewModel.setPassageAndFeature(displayText, BibleIntelligenceService.Feature.BibleCommentary)
        } else {
            val book = arguments?.getString("book") ?: ""
            val chapter = arguments?.getInt("chapter", 1) ?: 1
            val selectedVerses = arguments?.getIntArray("selectedVerses") ?: intArrayOf()
            val translation = arguments?.getString("translation") ?: "KJV"
            if (book.isNotEmpty()) {
                val displayText = buildPassageString(book, chapter, selectedVerses, translation)
                viewModel.setPassageAndFeature(displayText, BibleIntelligenceService.Feature.BibleCommentary)
            }
        }
        
        viewModel.checkSubscriptionStatus()
        showMainContent()
    }
    
    private fun setupCloseButton() {
        binding.btnClose.setOnClickListener {
            Log.d(TAG, "=== BIBLE INTELLIGENCE CLOSE BUTTON TAPPED ===")
            val isTablet = Utilities.isTablet(requireActivity())
            val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            Log.d(TAG, "Device: isTablet=$isTablet, isLandscape=$isLandscape")
            Log.d(TAG, "actionListener: ${if (actionListener != null) "exists" else "null"}")
            
            // Check fragment states before closing
            val fragmentManager = requireActivity().supportFragmentManager
            Log.d(TAG, "FragmentManager backStackEntryCount: ${fragmentManager.backStackEntryCount}")
            Log.d(TAG, "FragmentManager total fragments: ${fragmentManager.fragments.size}")
            
            fragmentManager.fragments.forEachIndexed { index, fragment ->
                Log.d(TAG, "Fragment[$index]: ${fragment.javaClass.simpleName} " +
                    "(tag: ${fragment.tag}, added: ${fragment.isAdded}, " +
                    "visible: ${fragment.isVisible}, removing: ${fragment.isRemoving})")
            }
            
            // Also check backstack entries
            for (i in 0 until fragmentManager.backStackEntryCount) {
                val backStackEntry = fragmentManager.getBackStackEntryAt(i)
                Log.d(TAG, "BackStack[$i]: name='${backStackEntry.name}', id=${backStackEntry.id}")
            }
            
            // Check this fragment's arguments
            Log.d(TAG, "This fragment arguments:")
            val fragmentArgs = arguments
            if (fragmentArgs != null) {
                fragmentArgs.keySet().forEach { key ->
                    Log.d(TAG, "  $key: ${fragmentArgs.get(key)}")
                }
            } else {
                Log.d(TAG, "  No arguments")
            }
            
            // Always call the action listener consistently
            Log.d(TAG, "=== CALLING actionListener.onBibleIntelligenceClose() ===")
            
            if (isTablet && isLandscape && actionListener != null) {
                Log.d(TAG, "Taking TABLET LANDSCAPE path")
                actionListener?.onBibleIntelligenceClose()
            } else {
                Log.d(TAG, "Taking PHONE PORTRAIT path")
                // Always use the action listener to maintain consistent behavior
                actionListener?.onBibleIntelligenceClose()
            }
            
            Log.d(TAG, "=== actionListener.onBibleIntelligenceClose() CALL COMPLETED ===")
        }
        
        // On tablets in landscape, initialize the bottom sheet height
        val isTablet = Utilities.isTablet(requireActivity())
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        if (isTablet && isLandscape) {
            // Set initial height for landscape
            binding.bottomSheet.layoutParams.height = dpToPx(700)
        }
    }
    
    private fun setupRateLimitText() {
        binding.txtRateLimit.setOnClickListener {
            showRateLimitDetails()
        }
        updateRateLimitVisibility()
    }

    
    
    private fun setupBottomSheet() {
        bottomSheet = binding.bottomSheet
        
        // Enable intelligent positioning for the bottom sheet
        bottomSheet?.enableIntelligentPositioning()
        
        // Set up callback to adjust scroll view padding based on actual visible height
        bottomSheet?.addBottomSheetCallback(object : FreeDraggableBottomSheet.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: android.view.View, newState: Int) {
                // No state changes needed since we're using a free-draggable sheet
            }
            
            override fun onSlide(bottomSheet: android.view.View, slideOffset: Float) {
                if (!isAdded || _binding == null) return
                
                // Calculate the actual visible height of the bottom sheet
                val sheetHeight = bottomSheet.height
                val translationY = bottomSheet.translationY
                val visibleHeight = (sheetHeight - translationY).coerceAtLeast(0f)
                
                // Update scroll view padding to match the actual visible height
                binding.contentScrollView.setPadding(
                    binding.contentScrollView.paddingLeft,
                    binding.contentScrollView.paddingTop,
                    binding.contentScrollView.paddingRight,
                    visibleHeight.toInt()
                )
            }
        })
    }
    
    private fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        return (dp * density).toInt()
    }
    
    
    private fun setupMarkwon() {
        markwon = Markwon.builder(requireContext())
            .usePlugin(LinkifyPlugin.create())
            .usePlugin(object : AbstractMarkwonPlugin() {
                override fun configureTheme(builder: MarkwonTheme.Builder) {
                    builder
                        .blockMargin(16)
                        .blockQuoteWidth(4)
                        .blockQuoteColor(Color.GRAY)
                        .linkColor(Color.parseColor("#1E90FF"))
                        .codeTextColor(Color.BLACK)
                        .codeBackgroundColor(Color.LTGRAY)
                        .headingBreakHeight(1)
                        .headingTextSizeMultipliers(floatArrayOf(1.2F, 1.15F, 1.1F, 1.0F, 1.0F, 1.0F))
                        .isLinkUnderlined(true)
                        .listItemColor(Color.BLACK)
                        .bulletListItemStrokeWidth(4)
                        .bulletWidth(8)
                }
                
                override fun configureConfiguration(builder: MarkwonConfiguration.Builder) {
                    builder.linkResolver { view, link ->
                        when {
                            link.startsWith("verse://") -> {
                                handleVerseClick(link)
                            }
                            link == "retry://" -> {
                                viewModel.retryCurrentRequest()
                            }
                            link.startsWith("bibleintelligence://") && link.contains("subscribe") -> {
                                BibleIntelligenceHelper.showSubscriptionUpgrade(requireActivity())
                            }
                            else -> {
                                LinkResolverDef().resolve(view, link)
                            }
                        }
                    }
                }
            })
            .build()
    }
    
    private fun setupObservers() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Content, loading state, feature, subscription and request-limit observers
                launchObservers(this@BibleIntelligenceFragment)
            }
        }
    }
    
    private fun setupFeaturesList() {
        featuresAdapter = FeaturesAdapter { feature ->
            viewModel.setFeature(feature)
        }
        
        binding.featuresRecyclerView.apply {
            adapter = featuresAdapter
            layoutManager = LinearLayoutManager(requireContext())
        }
    }
    
    private fun setupSubscriptionButton() {
        binding.subscribeButton.setOnClickListener {
            BibleIntelligenceHelper.showSubscriptionUpgrade(requireActivity())
        }
    }
    
    private fun setupPrivacyPolicyView() {
        // Setup terms button
        binding.termsButton.setOnClickListener {
            showTermsOfUse()
        }
        
        // Setup privacy policy button
        binding.privacyPolicyButton.setOnClickListener {
            showPrivacyPolicy()
        }
        
        // Setup manage/upgrade subscription button
        binding.manageSubscriptionButton.setOnClickListener {
            handleManageSubscription()
        }
        
        // Initial button state
        updateSubscriptionUI()
    }
    
    private fun updateSubscriptionUI() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.isSubscribed.collectLatest { isSubscribed ->
                withBinding {
                    subscribeButton.visibility = if (isSubscribed) View.GONE else View.VISIBLE
                }
            }
        }
    }
    
    private fun showTermsOfUse() {
        BibleIntelligenceHelper.showTermsOfUse(
            requireActivity(),
            true,
            object : BibleIntelligenceTermsFragment.OnTermsActionListener {
                override fun onTermsAgreed() {
                    // Terms were agreed to, return to privacy view
                    requireActivity().supportFragmentManager.popBackStack()
                }
                
                override fun onTermsCancelled() {
                    // Terms were cancelled, return to privacy view
                    requireActivity().supportFragmentManager.popBackStack()
                    
                    // In tablet landscape mode, we need to close the Bible Intelligence dialog
                    val isTablet = Utilities.isTablet(requireActivity())
                    val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                    
                    if (isTablet && isLandscape) {
                        // Call the actionListener to properly close the dialog
                        actionListener?.onBibleIntelligenceClose()
                    } else {
                        // Otherwise just pop back
                        parentFragmentManager.popBackStack()
                    }
                }
                
                override fun onTermsClosed() {
                    // Terms view closed, return to privacy view
                    requireActivity().supportFragmentManager.popBackStack()
                }
            }
        )
    }
    
    
    private fun showInitialTermsAcceptance() {
        BibleIntelligenceHelper.showTermsOfUse(
            requireActivity(),
            true,
            object : BibleIntelligenceTermsFragment.OnTermsActionListener {
                override fun onTermsAgreed() {
                    // Terms were agreed to, show main content
                    val username = Utilities.getUserName(requireContext())
                    Preferences.putBoolean("BibleIntelligenceTermsAccepted_$username", true)
                    // Pop the terms fragment from back stack
                    requireActivity().supportFragmentManager.popBackStack()
                    showMainContent()
                }
                
                override fun onTermsCancelled() {
                    // Terms were declined, exit Bible Intelligence
                    val username = Utilities.getUserName(requireContext())
                    Preferences.putBoolean("BibleIntelligenceTermsAccepted_$username", false)
                    // Pop the terms fragment from back stack
                    requireActivity().supportFragmentManager.popBackStack()
                    
                    // In tablet landscape mode, we need to close the Bible Intelligence dialog
                    val isTablet = Utilities.isTablet(requireActivity())
                    val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                    
                    if (isTablet && isLandscape) {
                        // Call the actionListener to properly close the dialog
                        actionListener?.onBibleIntelligenceClose()
                    } else {
                        // Otherwise just pop back
                        parentFragmentManager.popBackStack()
                    }
                }
                
                override fun onTermsClosed() {
                    // For initial acceptance, this shouldn't happen but handle gracefully
                    requireActivity().supportFragmentManager.popBackStack()
                }
            },
            false
        )
    }
    
    private fun showMainContent() {
        // Safe method to show content, can be called from lifecycle methods
        if (_binding == null) return
        
        binding.apply {
            contentScrollView.visibility = View.VISIBLE
            bottomSheet.visibility = View.VISIBLE
            
            // Show the privacy policy view
            privacyPolicyView.visibility = View.VISIBLE
            
            // Disable controls until content is loaded
            deeperAnalysisButton.isEnabled = false
            regenerateButton.isEnabled = false
            deeperAnalysisButton.alpha = 0.5f
            regenerateButton.alpha = 0.5f
        }

        // Configure the bottom sheet peek height to accommodate the privacy policy view
        // Make sure this is done after the views are measured
        binding.bottomSheet.post {
            val privacyViewHeight = binding.privacyPolicyView.height
            // Add extra space to ensure the content is fully visible
            val peekHeight = privacyViewHeight + dpToPx(50)
            
            // Set the peek height to show the features list
            binding.bottomSheet.peekHeight = peekHeight

            // Update initial position to respect privacy policy visibility
            binding.bottomSheet.updatePositionForPrivacyView(privacyViewHeight)
            
            // Add appropriate padding to the features list to ensure the last item is fully visible
            val paddingBottom = privacyViewHeight + dpToPx(20) // 20dp extra buffer
            binding.featuresRecyclerView.setPadding(
                binding.featuresRecyclerView.paddingLeft,
                binding.featuresRecyclerView.paddingTop,
                binding.featuresRecyclerView.paddingRight,
                paddingBottom
            )
            binding.featuresRecyclerView.clipToPadding = false
        }

    }
    
    private fun showPrivacyPolicy() {
        BibleIntelligenceHelper.showPrivacyPolicy(
            requireActivity(),
            object : BibleIntelligencePrivacyFragment.OnPrivacyActionListener {
                override fun onPrivacyClosed() {
                    requireActivity().supportFragmentManager.popBackStack()
                }
            }
        )
    }

    private fun handleManageSubscription() {
        // Determine which product the user is currently subscribed to
        val activeProductId = getCurrentActiveProductId()

        if (activeProductId != null && activeProductId.startsWith("sub_")) {
            // User is subscribed to a Play (sub_) product. Open the Google Play subscriptions page for this package
            val packageName = requireContext().packageName
            val playUrl = "https://play.google.com/store/account/subscriptions?package=$packageName&sku=$activeProductId"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(playUrl))
            startActivity(intent)
        } else {
            // Not subscribed to a Play-managed product (or unknown). Open the web subscriptions page
            val webUrl = "https://verses-app.example/account/subscriptions/"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(webUrl))
            startActivity(intent)
        }
    }

    private fun getCurrentActiveProductId(): String? {
        return try {
            val userName = Utilities.getUserName(requireContext())
            if (userName.isNullOrEmpty()) return null

            // Escape single quotes so the user name can't break out of the SQL literal
            val query = """
                SELECT ProductId 
                FROM Subscriptions 
                WHERE UserName = '${userName.replace("'", "''")}' 
                AND ExpirationDate > '${Utilities.getDateTime()}'
                AND ProductId LIKE 'sub_%'
                ORDER BY ExpirationDate DESC 
                LIMIT 1
            """.trimIndent()

            val productId = DBAccess.getInstance(requireContext()).getStringForQuery(query)
            if (!productId.isNullOrEmpty()) productId else null
        } catch (e: Exception) {
            Log.e(TAG, "Error getting active product ID: ${e.message}")
            null
        }
    }
    
    /**
     * Creates a Context that is not affected by user font scaling, so we can render with
     * a fixed density and keep UI elements from resizing.
     */
    private fun createFontScaleIgnoredContext(context: Context): Context {
        val config = Configuration(context.resources.configuration)
        config.fontScale = 1.0f
        return context.createConfigurationContext(config)
    }

    /**
     * Apply a fixed-scale override so static labels don't scale with system font scale.
     */
    private fun applyFontScaleOverrideToStaticViews() {
        val ctx = requireContext()
        val fixedScaleCtx = createFontScaleIgnoredContext(ctx)
        val density = fixedScaleCtx.resources.displayMetrics.density
        
        // Update static TextViews directly from binding
        binding.txtBibleIntelligenceTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20f * density)
        binding.txtRateLimit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12f * density)
        binding.deeperAnalysisButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16f * density)
        binding.regenerateButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16f * density)
        binding.reportIssueButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16f * density)
        binding.privacyPolicyLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12f * density)
        binding.termsButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12f * density)
        binding.manageSubscriptionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12f * density)
        binding.privacyPolicyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12f * density)
        binding.subscribeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * density)
        
        // Scale the "Rate this content" label, which sits next to content_view
        view?.findViewById<TextView>(com.welvanex.fenvomex.R.id.content_view)?.let { contentView ->
            // Walk through the parent's children to find the label
            (contentView.parent as? ViewGroup)?.let { parent ->
                for (i in 0 until parent.childCount) {
                    val child = parent.getChildAt(i)
                    if (child is TextView && child.text == "Rate this content") {
                        // This is the "Rate this content" label - scale it to 16sp
                        val targetSize = 16f
                        child.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetSize * density)
                        break
                    }
                }
            }
        }
        // Rating buttons (1-5) created dynamically are scaled individually in setupRatingButtons
    }

    
    /**
     * Renders the content as markdown with a fixed-scale font size, falling back to plain text on failure.
     */
    internal fun updateTextView(content: String) {
        try {
            // Apply fixed scaling to context for all calculations
            val context = requireContext()
            val fixedScaleCtx = createFontScaleIgnoredContext(context)
            
            // Always ensure markwon is initialized
            if (markwon == null) {
                setupMarkwon()
            }
            
            // Use fixed scale density for text size calculation
            val fontSize = getUserBibleFontSize() * fixedScaleCtx.resources.displayMetrics.density
            
            binding.contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
            binding.contentView.setTextIsSelectable(true)
            binding.contentView.movementMethod = LinkMovementMethod.getInstance()
            
            // Use Markwon to render markdown
            markwon!!.setMarkdown(binding.contentView, content)
            
            // Ensure text is properly displayed with padding
            binding.contentView.apply {
                setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(20))
                maxLines = Integer.MAX_VALUE
                setTextColor(fixedScaleCtx.getColor(android.R.color.black))
                isLongClickable = true
                isFocusable = true
                isFocusableInTouchMode = true
            }
            
        } catch (e: Exception) {
            e.printStackTrace()
            // Apply the same fixed-scale approach in the exception handler
            val context = requireContext()
            val fixedScaleCtx = createFontScaleIgnoredContext(context)
            val fontSize = getUserBibleFontSize() * fixedScaleCtx.resources.displayMetrics.density
            
            // Fallback with basic text and fixed-scale sizing
            binding.contentView.apply {
                text = content
                setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
                setTextColor(fixedScaleCtx.getColor(android.R.color.black))
                setTextIsSelectable(true)
            }
        }
        
        // Always ensure controls are visible when content is visible
        updateControlsVisibility()
    }
    
    private fun setupControls() {
        binding.apply {

            deeperAnalysisButton.setOnClickListener {
                if (!viewModel.isLoading.value) {
                    viewModel.requestDeeperAnalysis()
                }
            }
            
            regenerateButton.setOnClickListener {
                if (!viewModel.isLoading.value) {
                    viewModel.regenerateContent()
                }
            }
            
            reportIssueButton.setOnClickListener {
                showReportIssueDialog()
            }
        }
    }
    
    private fun setupRatingButtons() {
        // The rating buttons (1-5) will need to be dynamically added since they're not in the layout
        // Let's create and add ratings buttons (1-5) to the rating container
        binding.apply {
            val container = binding.ratingContainer

            for (i in 1..5) {
                // Create buttons with fixed-scale context so they don't resize with user font scale
                val ctx = requireContext()
                val fixedScaleCtx = createFontScaleIgnoredContext(ctx)
                val button = TextView(fixedScaleCtx).apply {
                    text = i.toString()
                    
                    // Fix scaling issue: convert sp to px to prevent double-scaling
                    val targetSp = 20f  // Keep numbers 1-5 at 20 sp
                    setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        targetSp * fixedScaleCtx.resources.displayMetrics.density
                    )
                    
                    setTextColor(Color.BLACK)
                    gravity = Gravity.CENTER
                    layoutParams = LinearLayout.LayoutParams(
                        dpToPx(40),
                        dpToPx(40)
                    ).apply {
                        if (i < 5) marginEnd = dpToPx(10)
                    }
                    setBackgroundResource(R.drawable.bg_rating_button)
                    isClickable = true
                    isFocusable = true
                    tag = i
                    setOnClickListener {
                        showRatingConfirmation(i)
                    }
                }
                container.addView(button)
            }
        }
    }
    
    private fun updateControlsVisibility() {
        // Update visibility of controls based on rate limiting and content
        lifecycleScope.launch {
            // First check if we can make requests at all (including deeper analysis)
            val limiter = viewModel.rateLimiter
            val isSubscribed = viewModel.isSubscribed.value
            val canMakeRequests = limiter.canMakeRequest(isSubscribed == true)
            
            // Also check if we have valid content to show controls for
            val content = viewModel.content.value
            val hasValidContent = content.isNotEmpty() && 
                    !content.startsWith("Loading") && 
                    !content.contains("Error:")
            
            // Check if deeper analysis is already shown - if so, hide the deeper analysis button
            val isDeeperAnalysisShown = viewModel.content.value.contains("deeper analysis", ignoreCase = true)
            
            // Safely directly access binding only if available
            _binding?.let { bindingLocal ->
                // Show controls only if we can make requests AND have valid content
                bindingLocal.controlsContainer.visibility = if (canMakeRequests && hasValidContent) View.VISIBLE else View.GONE
                
                // Handle deeper analysis button visibility
                if (isDeeperAnalysisShown) {
                    bindingLocal.deeperAnalysisButton.visibility = View.GONE
                } else {
                    bindingLocal.deeperAnalysisButton.visibility = View.VISIBLE
                }
            }
        }
    }
    
    private fun updateRatingButtons(activeRating: Int?) {
        _binding?.let { currentBinding ->
            val container = currentBinding.ratingContainer
            for (i in 0 until container.childCount) {
                val button = container.getChildAt(i) as TextView
                val rating = button.tag as Int
                val isActive = activeRating != null && activeRating == rating
                button.isEnabled = activeRating == null
                button.isSelected = isActive
                button.setTextColor(if (isActive) Color.WHITE else Color.BLACK)
            }
        }
    }
    
    private fun showRatingConfirmation(rating: Int) {
        val dialogInput = EditText(requireContext()).apply {
            hint = if (rating <= 4) "What could be improved?" else "What did you like about it? (optional)"
        }
        
        AlertDialog.Builder(requireContext())
            .setTitle("Confirm Rating")
            .setMessage("Are you sure you want to submit a rating of $rating out of 5?")
            .setView(dialogInput)
            .setPositiveButton("Submit") { _, _ ->
                val comments = dialogInput.text.toString()
                submitRating(rating, comments)
            }
            .setNegativeButton("Cancel") { dialog, _ ->
                updateRatingButtons(null)
                dialog.dismiss()
            }
            .show()
    }
    
    private fun submitRating(rating: Int, comments: String) {
        viewModel.submitRating(requireContext(), rating, comments) { success, error ->
            activity?.runOnUiThread {
                if (success) {
                    // Keep the user's selection highlighted
                    updateRatingButtons(rating)
                    showAlert("Rating Submitted", "Thank you for helping improve Bible Intelligence!")
                } else {
                    showAlert("Error", "Failed to submit rating: ${error ?: "Unknown error"}")
                }
            }
        }
    }
    
    private fun showReportIssueDialog() {
        val dialogInput = EditText(requireContext()).apply {
            hint = "Describe the issue"
        }
        
        AlertDialog.Builder(requireContext())
            .setTitle("Report Issue")
            .setMessage("Please provide details about the issue you encountered:")
            .setView(dialogInput)
            .setPositiveButton("Submit") { _, _ ->
                val message = dialogInput.text.toString()
                if (message.isNotEmpty()) {
                    submitFeedback(message)
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
    
    private fun submitFeedback(feedbackText: String) {
        viewModel.submitIssue(requireContext(), feedbackText) { success, error ->
            activity?.runOnUiThread {
                if (success) {
                    showAlert("Feedback Submitted", "Thank you for helping improve Bible Intelligence!")
                } else {
                    showAlert("Error", "Failed to submit feedback: ${error ?: "Unknown error"}")
                }
            }
        }
    }
    
    private fun showAlert(title: String, message: String) {
        AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show()
    }
    
    override fun onResume() {
        super.onResume()
        // If orientation changed while this fragment was open, close fullscreen before handling it
        val newOrientation = resources.configuration.orientation
        if (currentOrientation != -1 && currentOrientation != newOrientation) {
            closeBibleIntelligence()
            return
        }
        currentOrientation = newOrientation
        
        // Ensure toolbars are hidden AFTER the fragment has been added to the view hierarchy
        view?.post {
            hideActivityToolbars()
        }
        
        // Re-check subscription status when resuming
        viewModel.checkSubscriptionStatus()
        
        if (_binding != null) {
            updateToolbarSubtitle(viewModel.content.value)
            updateControlsVisibility()
            updateRateLimitVisibility()
        }
    }
    
    fun refreshSubscriptionStatus() {
        viewModel.checkSubscriptionStatus()
        if (_binding != null) {
            updateToolbarSubtitle(viewModel.content.value)
            updateControlsVisibility()
        }
    }
    
    fun closeBibleIntelligence() {
        closeBibleIntelligence(shouldRestoreToolbar = true)
    }

    /**
     * Closes the Bible Intelligence view and optionally restores the activity toolbars.
     */
    fun closeBibleIntelligence(shouldRestoreToolbar: Boolean) {
        if (shouldRestoreToolbar) restoreActivityToolbars()
        
        val isTablet = Utilities.isTablet(requireActivity())
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        
        if (isTablet && isLandscape) {
            actionListener?.onBibleIntelligenceClose()
        } else {
            parentFragmentManager.popBackStack()
        }
    }
    
    /**
     * Hides the activity's toolbars when Bible Intelligence is shown.
     * Hides standard ActionBar, toolbar_title (TextSwitcher), and bible_toolbar
     */
    private fun hideActivityToolbars() {
        try {
            val activity = requireActivity()
            if (activity is ActivityMain) {
                // Check current visibility state of all toolbar elements and track them
                val standardToolbarVisible = activity.supportActionBar?.isShowing ?: false
                val toolbarTitleView = activity.findViewById<View>(R.id.toolbar_title)
                val toolbarTitleVisible = toolbarTitleView?.visibility == View.VISIBLE
                val bibleToolbarView = activity.findViewById<View>(R.id.bible_toolbar)
                val bibleToolbarVisible = bibleToolbarView?.visibility == View.VISIBLE

                if (standardToolbarVisible || toolbarTitleVisible || bibleToolbarVisible) {
                    // Save which toolbars were visible so we can restore only those
                    wasStandardToolbarVisible = standardToolbarVisible
                    wasToolbarTitleVisible = toolbarTitleVisible
                    wasBibleToolbarVisible = bibleToolbarVisible

                    // Store the original title to restore it later
                    try {
                        val currentView = (activity.findViewById<View>(R.id.toolbar_title) as? TextSwitcher)?.currentView
                        originalToolbarTitle = (currentView as? TextView)?.text?.toString()
                    } catch (e: Exception) {
                        // Ignore - title restoration will be skipped if this fails
                    }
                }

                // Hide standard ActionBar
                activity.supportActionBar?.hide()

                // Hide toolbar_title TextSwitcher
                toolbarTitleView?.visibility = View.GONE

                // Hide bible_toolbar
                bibleToolbarView?.visibility = View.GONE
            }
        } catch (e: Exception) {
            // Don't crash the app if toolbar hiding fails
        }
    }
    
    /**
     * Restores the activity's toolbars when Bible Intelligence is closed.
     * Restores standard ActionBar, toolbar_title (TextSwitcher), and bible_toolbar
     */
    private fun restoreActivityToolbars() {
        try {
            val activity = requireActivity()
            if (activity is ActivityMain) {
                // Only show toolbars that were visible before we hid them
                if (wasStandardToolbarVisible) {
                    activity.supportActionBar?.show()
                }

                val toolbarTitleView = activity.findViewById<View>(R.id.toolbar_title)
                if (wasToolbarTitleVisible && toolbarTitleView != null) {
                    toolbarTitleView.visibility = View.VISIBLE
                    val original = originalToolbarTitle
                    if (!original.isNullOrEmpty()) {
                        try {
                            activity.setToolbarTitle(original)
                        } catch (e: Exception) {
                            // Skip title restoration if it fails
                        }
                    }
                }

                if (wasBibleToolbarVisible) {
                    activity.findViewById<View>(R.id.bible_toolbar)?.visibility = View.VISIBLE
                }
            }
        } catch (e: Exception) {
            // If restoration fails for any reason, don't crash the app
        }
    }
    
    internal fun updateRateLimitVisibility() {
        lifecycleScope.launch {
            val isSubscribed = viewModel.isSubscribed.value ?: false
            val usedRequests = viewModel.rateLimiter.getUsedRequests(isSubscribed)
            
            // Only hide the rate limit text when the user is subscribed
            // and has used fewer than 25 requests
            val shouldHideRateLimit = isSubscribed && usedRequests < 25
            
            // Capture binding reference locally to prevent null crashes
            _binding?.let { bindingLocal ->
                bindingLocal.txtRateLimit.visibility = if (shouldHideRateLimit) View.GONE else View.VISIBLE
            }
        }
    }
    
    private fun showRateLimitDetails() {
        lifecycleScope.launch {
            val isSubscribed = viewModel.isSubscribed.value ?: false
            val usedRequests = viewModel.rateLimiter.getUsedRequests(isSubscribed)
            
            val maxRequests = if (isSubscribed) 250 else 15
            
            val message = buildRateLimitMessage(isSubscribed, usedRequests, maxRequests)
            
            // Use custom dialog layout instead of standard AlertDialog content
            val inflater = layoutInflater
            val dialogView = inflater.inflate(R.layout.dialog_rate_limit_details, null)
            
            val titleView = dialogView.findViewById<TextView>(R.id.dialog_title)
            val messageView = dialogView.findViewById<TextView>(R.id.dialog_message)
            val closeButton = dialogView.findViewById<ImageButton>(R.id.close_button)
            val subscribeButton = dialogView.findViewById<Button>(R.id.subscribe_button)
            
            titleView.text = "Rate Limits"
            messageView.text = message
            messageView.textSize = 16f  // Readable size for the detailed rate limit text
            messageView.setLineSpacing(6f, 1.1f)  // Add spacing between lines for better readability
            
            val dialog = AlertDialog.Builder(requireContext())
                .setView(dialogView)
                .create()
            
            closeButton.setOnClickListener {
                dialog.dismiss()
            }
            
            // Show/hide subscribe button based on subscription status
            if (!isSubscribed) {
                subscribeButton.visibility = View.VISIBLE
                subscribeButton.setOnClickListener {
                    dialog.dismiss()
                    BibleIntelligenceHelper.showSubscriptionUpgrade(requireActivity())
                }
            } else {
                subscribeButton.visibility = View.GONE
            }
            
            dialog.show()
        }
    }
    
    private fun buildRateLimitMessage(isSubscribed: Boolean, usedRequests: Int, maxRequests: Int): String {
        val statusMessage = if (isSubscribed) {
            "Your current status:\nSubscribed: $maxRequests requests per day\nRequests used today: $usedRequests"
        } else {
            "Your current status:\nFree trial: $maxRequests total requests (does not reset)\nRequests used: $usedRequests out of $maxRequests"
        }
        
        return """$statusMessage

Why do we have rate limits?

Rate limits help ensure fair usage of the Large Language Model (LLM)-powered Bible Intelligence feature. They allow us to maintain high-quality service for all users while managing computational resources effectively."""
    }
    
    // Cross-reference navigation support
    private data class VerseInfo(
        val book: String,
        val chapter: Int,
        val verse: Int
    )
    
    private fun handleVerseClick(url: String): Boolean {
        return if (url.startsWith("verse://")) {
            try {
                val verseInfo = parseVerseUrl(url)
                navigateToVerse(verseInfo)
                true
            } catch (e: Exception) {
                // Log the error for debugging
                android.util.Log.e(TAG, "Error parsing verse URL: $url", e)
                false
            }
        } else {
            false
        }
    }
    
    
    /**
     * Parses a verse:// link into book, chapter and verse.
     * Accepts "Book/Chapter[/Verse]", "Book Chapter:Verse" and "Book Chapter" forms.
     */
    private fun parseVerseUrl(url: String): VerseInfo {
        val verseRef = url.removePrefix("verse://").removeSuffix("/").trim()

        // Decode URL encoding first
        val decodedRef = try {
            URLDecoder.decode(verseRef, "UTF-8")
        } catch (e: Exception) {
            verseRef // Fall back to original if decoding fails
        }

        android.util.Log.d(TAG, "Parsing verse URL: '$url' -> reference: '$decodedRef'")

        when {
            // Handle "Book/Chapter" format (from LLM)
            decodedRef.contains("/") -> {
                val parts = decodedRef.split("/")
                when (parts.size) {
                    2 -> {
                        // Book/Chapter format (no verse specified)
                        val rawBook = parts[0].trim()
                        val book = normalizeNumberedBookName(rawBook)
                        val chapter = parts[1].trim().toIntOrNull() ?: 1
                        android.util.Log.d(TAG, "Parsed slash format: book='$book', chapter=$chapter")
                        return VerseInfo(book, chapter, 1) // Default to verse 1
                    }
                    3 -> {
                        // Book/Chapter/Verse format
                        val rawBook = parts[0].trim()
                        val book = normalizeNumberedBookName(rawBook)
                        val chapter = parts[1].trim().toIntOrNull() ?: 1
                        val verse = parts[2].trim().toIntOrNull() ?: 1
                        android.util.Log.d(TAG, "Parsed slash format: book='$book', chapter=$chapter, verse=$verse")
                        return VerseInfo(book, chapter, verse)
                    }
                    else -> throw IllegalArgumentException("Invalid verse reference format: $decodedRef")
                }
            }

            // Handle "Book Chapter:Verse" format (from LLM)
            decodedRef.contains(":") -> {
                val parts = decodedRef.split(":")
                if (parts.size != 2) {
                    throw IllegalArgumentException("Invalid verse reference format: $decodedRef")
                }
                // Parse "Book Chapter" from first part
                val bookChapter = parts[0].trim()
                // Clean the verse part in case LLM includes annotations
                val cleanVersePart = parts[1].trim()
                    .split("-")[0]           // Remove range: 14-18 → 14
                    .split(",")[0]           // Remove list: 14,16 → 14  
                    .trim()
                val verse = cleanVersePart.toIntOrNull() ?: 1
                return parseBookAndChapter(bookChapter, verse)
            }

            // Handle book-only references (default to verse 1)
            else -> {
                return parseBookAndChapter(decodedRef, 1)
            }
        }
    }
    
    /**
     * Helper to parse "Book Chapter" format
     */
    private fun parseBookAndChapter(bookChapter: String, verse: Int): VerseInfo {
        val parts = bookChapter.trim().split(" ")
        if (parts.size < 2) {
            throw IllegalArgumentException("Invalid book chapter format: $bookChapter")
        }
        
        // Find chapter number (last numeric token)
        var chapterIndex = -1
        var chapterNum: Int? = null
        for (i in parts.indices.reversed()) {
            val num = parts[i].toIntOrNull()
            if (num != null) {
                chapterIndex = i
                chapterNum = num
                break
            }
        }
        
        if (chapterIndex == -1 || chapterNum == null) {
            throw IllegalArgumentException("No chapter number found in: $bookChapter")
        }
        
        // Reconstruct book name
        val bookName = parts.subList(0, chapterIndex).joinToString(" ")
        
        if (bookName.isEmpty()) {
            throw IllegalArgumentException("No book name found in: $bookChapter")
        }
        
        // Normalize numbered book names (I → 1, II → 2, etc.)
        val book = normalizeNumberedBookName(bookName)
        
        
        android.util.Log.d(TAG, "Parsed book and chapter: book='$book', chapter=$chapterNum, verse=$verse")
        return VerseInfo(book, chapterNum, verse)
    }
    
    private fun navigateToVerse(verseInfo: VerseInfo) {
        try {
            val bookIndex = getBookIndex(verseInfo.book)
            if (bookIndex == -1) {
                return // Error already logged in getBookIndex
            }
            
            val isTablet = Utilities.isTablet(requireActivity())
            val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            
            if (isTablet && isLandscape) {
                navigateToVerseInFrameLeft(verseInfo, bookIndex)
            } else {
                navigateToVerseStandard(verseInfo, bookIndex)
            }
            
        } catch (e: Exception) {
            // Navigation failures are ignored
        }
    }
    
    private fun getBookIndex(bookName: String): Int {
        val v11n = Versification.getInstance()
        var bookIndex = v11n.getBibleBookIndex(bookName)
        
        if (bookIndex == -1) {
            // Try common variations
            val variations = findBookIndexWithVariations(v11n, bookName)
            bookIndex = variations
        }
        
        if (bookIndex == -1) {
            android.util.Log.e(TAG, "Book not found: '$bookName'")
        }
        
        return bookIndex
    }
    
    private fun navigateToVerseInFrameLeft(verseInfo: VerseInfo, bookIndex: Int) {
        val isTablet = Utilities.isTablet(requireActivity())
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        
        // Determine which frame to use
        val frameId = if (isTablet && isLandscape) {
            R.id.frameLeft
        } else {
            R.id.frameRight
        }
        
        val memoryBibleFragment = MemoryBiblePagerFragment().apply {
            arguments = Bundle().apply {
                putBoolean("enable_up", true)
                putBoolean("read_only_mode", true) // Read-only mode for cross-reference navigation
                putInt("selected_book", bookIndex)
                putInt("selected_chapter", verseInfo.chapter)
                putInt("selected_verse", verseInfo.verse)
            }
        }
        
        // Use a fragment transaction to add the fragment to the calculated frame
        val transaction = requireActivity().supportFragmentManager.beginTransaction()
        
        // Hide the fragment currently in that frame instead of removing it
        val bibleIntelligenceFragment = requireActivity().supportFragmentManager.findFragmentById(frameId)
        if (bibleIntelligenceFragment != null && bibleIntelligenceFragment.isVisible) {
            transaction.hide(bibleIntelligenceFragment)
        }
        
        // Show the memory bible fragment
        transaction.add(frameId, memoryBibleFragment, "CrossReference")
            .addToBackStack("CrossReference")
            .commit()
    }
    
    private fun navigateToVerseStandard(verseInfo: VerseInfo, bookIndex: Int) {
        val bundle = Bundle().apply {
            putBoolean("enable_up", true)
            putBoolean("read_only_mode", true) // Read-only mode for cross-reference navigation
            putInt("selected_book", bookIndex)
            putInt("selected_chapter", verseInfo.chapter)
            putInt("selected_verse", verseInfo.verse)
        }
        
        // When navigating to verses, always use the BottomNavigationController
        val memoryBibleFragment = MemoryBiblePagerFragment()
        memoryBibleFragment.arguments = bundle
        BottomNavigationController.getInstance().pushFragment(memoryBibleFragment)
    }
    
    private fun findBookIndexWithVariations(v11n: Versification, bookName: String): Int {
        val allBookNames = v11n.bookNames

        // Try direct match first
        val directMatch = allBookNames.indexOf(bookName)
        if (directMatch != -1) {
            return directMatch
        }

        // Try common abbreviations and variations
        val normalizedInput = bookName.lowercase()
        val bookMap = mapOf(
            // Old Testament abbreviations
            "gen" to "Genesis",
            "genesis" to "Genesis",
            "ex" to "Exodus",
            "exo" to "Exodus",
            "exodus" to "Exodus",
            "lev" to "Leviticus",
            "leviticus" to "Leviticus",
            "num" to "Numbers",
            "numbers" to "Numbers",
            "deut" to "Deuteronomy",
            "deuteronomy" to "Deuteronomy",
            "josh" to "Joshua",
            "joshua" to "Joshua",
            "judg" to "Judges",
            "judges" to "Judges",
            "ruth" to "Ruth",
            "1sam" to "1 Samuel",
            "1 sam" to "1 Samuel",
            "1 samuel" to "1 Samuel",
            "2sam" to "2 Samuel",
            "2 sam" to "2 Samuel",
            "2 samuel" to "2 Samuel",
            "1kings" to "1 Kings",
            "1 kings" to "1 Kings",
            "2kings" to "2 Kings",
            "2 kings" to "2 Kings",
            "1chron" to "1 Chronicles",
            "1 chron" to "1 Chronicles",
            "1 chronicles" to "1 Chronicles",
            "2chron" to "2 Chronicles",
            "2 chron" to "2 Chronicles",
            "2 chronicles" to "2 Chronicles",
            "ezra" to "Ezra",
            "neh" to "Nehemiah",
            "nehemiah" to "Nehemiah",
            "esther" to "Esther",
            "job" to "Job",
            "ps" to "Psalm",
            "psalm" to "Psalm",
            "psalms" to "Psalm",
            "prov" to "Proverbs",
            "proverbs" to "Proverbs",
            "eccl" to "Ecclesiastes",
            "ecclesiastes" to "Ecclesiastes",
            "song" to "Song of Solomon",
            "songs" to "Song of Solomon",
            "song of solomon" to "Song of Solomon",
            "isa" to "Isaiah",
            "isaiah" to "Isaiah",
            "jer" to "Jeremiah",
            "jeremiah" to "Jeremiah",
            "lam" to "Lamentations",
            "lamentations" to "Lamentations",

            // New Testament abbreviations
            "matt" to "Matthew",
            "matthew" to "Matthew",
            "mark" to "Mark",
            "luke" to "Luke",
            "john" to "John",
            "1john" to "1 John",
            "1 john" to "1 John",
            "2john" to "2 John",
            "2 john" to "2 John",
            "3john" to "3 John",
            "3 john" to "3 John",
            "acts" to "Acts",
            "rom" to "Romans",
            "romans" to "Romans",
            "1cor" to "1 Corinthians",
            "1 cor" to "1 Corinthians",
            "1 corinthians" to "1 Corinthians",
            "2cor" to "2 Corinthians",
            "2 cor" to "2 Corinthians",
            "2 corinthians" to "2 Corinthians",
            "gal" to "Galatians",
            "galatians" to "Galatians",
            "eph" to "Ephesians",
            "ephesians" to "Ephesians",
            "phil" to "Philippians",
            "philippians" to "Philippians",
            "col" to "Colossians",
            "colossians" to "Colossians",
            "1thess" to "1 Thessalonians",
            "1 thess" to "1 Thessalonians",
            "1 thessalonians" to "1 Thessalonians",
            "2thess" to "2 Thessalonians",
            "2 thess" to "2 Thessalonians",
            "2 thessalonians" to "2 Thessalonians",
            "1tim" to "1 Timothy",
            "1 tim" to "1 Timothy",
            "1 timothy" to "1 Timothy",
            "2tim" to "2 Timothy",
            "2 tim" to "2 Timothy",
            "2 timothy" to "2 Timothy",
            "titus" to "Titus",
            "philemon" to "Philemon",
            "heb" to "Hebrews",
            "hebrews" to "Hebrews",
            "james" to "James",
            "1pet" to "1 Peter",
            "1 pet" to "1 Peter",
            "1 peter" to "1 Peter",
            "2pet" to "2 Peter",
            "2 pet" to "2 Peter",
            "2 peter" to "2 Peter",
            "jude" to "Jude",
            "rev" to "Revelation",
            "revelation" to "Revelation"
        )

        val mappedName = bookMap[normalizedInput]
        if (mappedName != null) {
            val mappedIndex = v11n.getBibleBookIndex(mappedName)
            if (mappedIndex != -1) {
                return mappedIndex
            }
        }

        // Try partial matching as fallback
        for (i in allBookNames.indices) {
            val bookNameLower = allBookNames[i].lowercase()
            if (bookNameLower.contains(normalizedInput) || normalizedInput.contains(bookNameLower)) {
                return i
            }
        }
        
        return -1
    }
    
    /**
     * Normalizes numbered book names by converting Roman numerals, written numbers,
     * and other numbered book formats to the standard Arabic numeral format
     * that the matching logic expects.
     * 
     * Handles formats like:
     * - Roman numerals: "I Samuel" → "1 Samuel", "II Kings" → "2 Kings"
     * - Written numbers: "First Samuel" → "1 Samuel", "Second Kings" → "2 Kings"
     * - Combined formats: "1Samuel" → "1 Samuel", "2Kings" → "2 Kings"
     * - Underscores/hyphens: "1_Samuel" → "1 Samuel", "2-Kings" → "2 Kings"
     * - Common variations: "Song of Songs" → "Song of Solomon", "Psalms" → "Psalm"
     */
    private fun normalizeNumberedBookName(bookName: String): String {
        var normalized = bookName
        
        // Handle underscores and hyphens by replacing with spaces
        normalized = normalized.replace("_", " ").replace("-", " ")
        
        // Convert Roman numerals at the start to Arabic numerals
        // Handle one by one to avoid conflicts between I, II, III
        normalized = normalized.replace("^III ".toRegex(), "3 ")
        normalized = normalized.replace("^II ".toRegex(), "2 ")
        normalized = normalized.replace("^I ".toRegex(), "1 ")
        
        // Convert written numbers at the start to Arabic numerals
        normalized = normalized.replace("^First ".toRegex(RegexOption.IGNORE_CASE), "1 ")
        normalized = normalized.replace("^Second ".toRegex(RegexOption.IGNORE_CASE), "2 ")
        normalized = normalized.replace("^Third ".toRegex(RegexOption.IGNORE_CASE), "3 ")
        
        // Handle combined formats like "1Samuel" -> "1 Samuel", "2Kings" -> "2 Kings"
        normalized = normalized.replace(Regex("^([123])([A-Z])")) { matchResult ->
            "${matchResult.groupValues[1]} ${matchResult.groupValues[2]}"
        }
        
        // Handle common specific book name variations
        normalized = when (normalized.lowercase()) {
            "song of songs" -> "Song of Solomon"
            "songs of solomon" -> "Song of Solomon"
            "canticles" -> "Song of Solomon"
            "psalms" -> "Psalm"
            else -> normalized
        }
        
        // Clean up any multiple spaces and trim
        normalized = normalized.replace("\\s+".toRegex(), " ").trim()
        
        return normalized
    }
    
    /**
     * Builds a passage string for display (e.g., "John 3:16 (KJV)")
     */
    private fun buildPassageString(
        book: String,
        chapter: Int,
        selectedVerses: IntArray,
        translation: String
    ): String {
        return if (selectedVerses.isEmpty()) {
            "$book $chapter ($translation)"
        } else {
            val versesText = BibleIntelligenceHelper.formatVerses(selectedVerses)
            "$book $chapter:$versesText ($translation)"
        }
    }
    
    /**
     * Gets the user's Bible font size preference (sp) minus 2
     */
    private fun getUserBibleFontSize(): Float {
        // Get the font size preference - it's stored as an integer in sp units
        val fontSizeSp = Preferences.getInt("BibleFontSize", 18)
        
        return (fontSizeSp - 2).toFloat()
    }

    private fun handleBibleIntelligenceClose() {
        val isTablet = Utilities.isTablet(requireActivity())
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        if (isTablet && isLandscape) {
            actionListener?.onBibleIntelligenceClose()
        } else {
            parentFragmentManager.popBackStack()
        }
    }

    override fun onDestroyView() {
        // Only restore toolbars if no modal opened from Bible Intelligence is still on screen
        if (!isBibleIntelligenceModalActive()) {
            restoreActivityToolbars()
        }
        viewModel.cancelStreaming()
        _binding = null
        super.onDestroyView()
    }

    /**
     * True if any of Bible Intelligence's modal sheets/fragments is still on screen.
     * Used to decide whether to restore activity toolbars in onDestroyView.
     */
    private fun isBibleIntelligenceModalActive(): Boolean {
        try {
            val fm = requireActivity().supportFragmentManager
            if (fm.findFragmentByTag("CrossReference")?.isVisible == true) return true
            for (f in fm.fragments) {
                if (f is MemoryBiblePagerFragment && f.isReadOnlyMode()) return true
            }
            for (tag in listOf("BibleIntelligenceTerms", "BibleIntelligencePrivacy", "SubscriptionUpgrade")) {
                if (fm.findFragmentByTag(tag)?.isVisible == true) return true
            }
        } catch (_: Exception) { }
        return false
    }
    
    /**
     * Called when fragment visibility changes
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        Log.d(TAG, "onHiddenChanged called - hidden: $hidden")
        
        if (hidden) {
            Log.d(TAG, "Fragment hidden - maintaining toolbar hiding")
            hideActivityToolbars()
        } else {
            Log.d(TAG, "Fragment shown - ensuring toolbars are hidden")
            // Bible Intelligence is visible, ensure toolbars are hidden
            hideActivityToolbars()
        }
    }
    
    private fun setupVerseClickListener() {
    }

    // Subtitle updates are currently a no-op
    internal fun updateToolbarSubtitle(content: String) {
    }

}
