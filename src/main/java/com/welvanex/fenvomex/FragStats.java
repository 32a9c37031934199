/*
 * Shows the user's reward statistics: a level progress bar with point thresholds, and a three-row
 * list that leads to badges, history graphs and rankings. onCreateView reads the user's level and
 * points from a UserReward, fills the text views, then calls loadListView, which counts badges and
 * active days from the database and installs the list adapter. For licensed web users, a
 * background DbHandlerTask then loads the rank and calls loadListView again to rebuild the list
 * with it. The activity stored in context is shared by all these steps, and onPause cancels the
 * pending task.
 */
package com.welvanex.fenvomex;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.welvanex.DbHandlerTask;
import com.welvanex.dal.UserReward;

public class FragStats extends STFragment
{

	/**
	 * The context this fragment is running in.
	 */
	public FragmentActivity context;

	/**
	 * Holds one row of the stats list: its title, the secondary text under it, and a flag that
	 * getView reads to set the spacer bar's visibility.
	 */
	private class StatsMenuItem
	{

		public String sTitle;
		public String sAdditionalInfo;
		public boolean bSpacerBar;

		public StatsMenuItem()
		{
		}

		public StatsMenuItem( String title, String additionalInfo, boolean bHideSpacer )
		{
			sTitle = title;
			sAdditionalInfo = additionalInfo;
			if( bHideSpacer )
				bSpacerBar = false;
			else
				bSpacerBar = true;
		}
	}

	/**
	 * Assigned by loadListView, so it stays null until loadListView has run at least once.
	 */
	private ListView lvStatsMenu;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setTitle( getString( R.string.stat_title ) );
		// Needed so that onCreateOptionsMenu is called for this fragment.
		setHasOptionsMenu( true );
	}

	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
	{
		super.onCreateOptionsMenu( menu, inflater );

		// help
		menu.add( 0, 1, 0, R.string.stats_menu_help )
				.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener()
				{
					// Opens FragInstructions with the "jumptopage" argument set to "levels";
					// returning false lets normal menu handling carry on.
					public boolean onMenuItemClick( MenuItem item )
					{
						FragInstructions frag = new FragInstructions();
						Bundle args = new Bundle();
						args.putString( "jumptopage", "levels" );
						frag.setArguments( args );
						Utilities.transact( frag, false );
						return false;
					}
				} )
				.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT );
	}


	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
							  Bundle savedInstanceState )
	{
		// context must be set here, before loadListView and the click listeners use it.
		context = getActivity();

		final boolean licensed = Utilities.isLicensed( context );

		// BUILD AND INITIALIZE GUI
		final View vFragStats = inflater.inflate( R.layout.frag_stats, container, false );

		//progress bar
		// get and set the points
		// get and set the levels


		UserReward u = new UserReward( context, ScriptureBrain.getInstance( context ).sUserName );

		// An empty level string is parsed as 0; any other non-numeric text would make parseInt
		// throw NumberFormatException.
		int nCurrentLevel = Integer.parseInt( u.STLevel.toString().isEmpty()
				? "0"
				: u.STLevel.toString() );

		float fProgress = (float) 0;

		ProgressBar LevelProgress = vFragStats.findViewById( R.id.pblevelprogress );

		float fCurrentPoints = Integer.parseInt( u.STPoints.toString().isEmpty()
				? "0"
				: u.STPoints.toString() );
		int nCurrentLevelPoints = RewardsSystemMethods.pointsToLevelUp(
				nCurrentLevel );
		int nNextLevelPoints = RewardsSystemMethods.pointsToLevelUp(
				nCurrentLevel + 1 );
		// Fraction of the way from the current level's threshold to the next. For example, if
		// pointsToLevelUp returned 100 and 200 and the user had 150 points, fProgress would be 50
		// / 100 = 0.5, and the secondary progress would become 50.
		fProgress = (float) (fCurrentPoints - nCurrentLevelPoints)
				/ (nNextLevelPoints - nCurrentLevelPoints);
		LevelProgress.setSecondaryProgress( (int) (fProgress * 100) );

		TextView tv = (TextView) vFragStats.findViewById( R.id.tvPointsProgress );
		tv.setText( u.STPoints.toString().concat( " " ).concat( getString( R.string.stats_pts ) ) ); //with " pts" string
		tv = (TextView) vFragStats.findViewById( R.id.tvPointsCurrentLevel );
		tv.setText( Integer.toString( nCurrentLevelPoints ) );
		tv = (TextView) vFragStats.findViewById( R.id.tvPointsNextLevel );
		tv.setText( Integer.toString( nNextLevelPoints ) );
		tv = (TextView) vFragStats.findViewById( R.id.tvCurrentLevelProgress );
		tv.setText( getString( R.string.stats_lvl ).concat( " " ).concat( u.STLevel.toString() ) ); // with "Level" string
		tv = (TextView) vFragStats.findViewById( R.id.tvNextLevelProgress );
		// The next level is STLevel + 1, with an empty level treated as 0, after the level string
		// as in the other two level texts.
		tv.setText( getString( R.string.stats_lvl ).concat( " " ).concat( Integer.toString(
				Integer.parseInt( u.STLevel.toString().isEmpty()
						? "0"
						: u.STLevel.toString() ) + 1) ) ); // with "Level" string
		tv = (TextView) vFragStats.findViewById( R.id.tvCurrentLevel );
		tv.setText( getString( R.string.stats_lvl ).concat( " " ).concat( u.STLevel.toString() ) ); // with "Level" string

		// The first fill uses a placeholder rank: the rank label for unlicensed users, empty for
		// licensed web users (the task below supplies the real rank), or the not-logged-in text
		// otherwise. loadListView only displays this value for web users.
		if( !licensed )
			loadListView( vFragStats, getString( R.string.stats_rank ) );
		else if( ScriptureBrain.getInstance( context ).isWebUser() )
			loadListView( vFragStats, "" );
		else
			loadListView( vFragStats, getString( R.string.stats_not_logged_in ) );

		// Must come after loadListView, which assigns lvStatsMenu. Positions follow the order of
		// the mmi array: 0 is badges, 1 is history and 2 is rankings.
		lvStatsMenu.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long id )
			{
				if( position == 0 )
				{
					Utilities.transact( new FragBadges() );
				}
				else if( position == 1 ) //history
				{
					// The licence is checked again at click time instead of reusing the value
					// captured when the view was built.
					if( !Utilities.isLicensed( context ) )
					{
						// Unlicensed users get an upgrade prompt whose positive button opens
						// FragSubscriptionUpgrade instead of the graph.
						new AlertStacked( context ).setTitle( R.string.stats_upgrade_title )
								.setMessage( getString( R.string.stats_upgrade_graphs ).replace( "~placeholder1~", "history graphs" ) )
								.setPositiveButton( R.string.stats_upgrade_btn, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick( DialogInterface dialog, int which )
									{
										Utilities.transact( new FragSubscriptionUpgrade() );
									}
								} )
								.setNeutralButton( R.string.stats_upgrade_no, null )
								.setCancelable( true )
								.show();
					}
					else
						Utilities.transact( new FragHistoryGraph() );
				}

				else if( position == 2 ) //leadboards
				{
					if( !Utilities.isLicensed( context ) )
					{
						new AlertStacked( context ).setTitle( R.string.stats_upgrade_title )
								.setMessage( getString( R.string.stats_upgrade_leader ).replace( "~placeholder1~", "our leaderboards" ) )
								.setPositiveButton( R.string.stats_upgrade_btn, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick( DialogInterface dialog, int which )
									{
										Utilities.transact( new FragSubscriptionUpgrade() );
									}
								} )
								.setNeutralButton( R.string.stats_upgrade_no, null )
								.setCancelable( true )
								.show();
					}
					else
						Utilities.transact( new FragRankings() );
				}

			}
		} );


		// Fetches the rank off the UI thread. The result rebuilds the whole list by attaching a
		// new adapter to the same ListView, so the click listener set above still applies. An
		// empty or null rank is passed on as an empty string.
		if( ScriptureBrain.getInstance( context ).isWebUser() && licensed )
		{
			mtask = new DbHandlerTask<String>(
					new DbHandlerTask.CallBacks<String>()
					{
						@Override
						public String doInBackGround()
						{
							return ScriptureBrain.getInstance( context ).loadUserRank();
						}

						@Override
						public void onResultReceived( String rank )
						{
							loadListView( vFragStats, TextUtils.isEmpty( rank ) ? "" : rank );
						}
					} )
					.execute();
		}

		return vFragStats;
	}

	/**
	 * Kept so that onPause can cancel the rank lookup; it is null when no lookup was started.
	 */
	private AsyncTask<Void, Void, String> mtask;

	private void loadListView( final View vFragStats, String rank )
	{
		// UI
		// now load the listview for menu items
		final StatsMenuItem[] mmi = new StatsMenuItem[3];

		UserReward u = new UserReward( context, ScriptureBrain.getInstance( context ).sUserName );

		// The badge count is returned as a string and parsed with parseInt below, so it must be
		// numeric.
		String tempBadges = Query.SELECT( "COUNT(*)" )
				.FROM( "UsersXBadges" )
				.WHERE( "username", ScriptureBrain.getInstance( context ).sUserName )
				.ExecuteString( context );


		// The inner query returns one row per day (the Julian day truncated to an integer) that
		// has stats for the user's verses, so the outer COUNT gives the number of distinct active
		// days. Apostrophes are removed from the user name so it cannot close the quoted literal.
		String sQuery = "SELECT COUNT(*) FROM MemoryVerseStats a JOIN MemoryVerses b ON b.MemoryVerseGuid = a.MemoryVerseGuid WHERE b.UserName = '"
				+ ScriptureBrain.getInstance( context ).sUserName.replace( "'", "" )
				+ "' GROUP BY CAST(JulianDay(a.CreatedOn) AS INT)";

		int nDays = Query.SELECT( "COUNT(*)" )
				.FROM( "(" + sQuery + ")" )
				.GetCount( context );


		String sTempBadges = "";

		int nNum = Integer.parseInt( tempBadges );
		// Zero takes the plural text, one takes the singular, and two or more take the plural; for
		// example, 3 gives "3 " followed by the plural string.
		if( nNum == 0 )
			sTempBadges = nNum + " " + getString( R.string.stats_badges_earned_plural );
		else
		{
			sTempBadges = nNum
					+ " "
					+ ((nNum == 1)
					? getString( R.string.stats_badges_earned_one ) //else we get one
					: getString( R.string.stats_badges_earned_plural ) //handles two+
			);
		}

		mmi[0] = new StatsMenuItem( getString( R.string.stats_badges ),
				sTempBadges,
				true );



		// The day count uses the singular text only when it is exactly 1. The usage string is
		// appended directly after it, with no space.
		mmi[1] = new StatsMenuItem(
				getString( R.string.stats_graph ),
				Integer.toString( nDays )
						.concat( " " )
						.concat( getString( (nDays == 1)
								? R.string.stats_day
								: R.string.stats_days
						) )
						.concat( getString( R.string.stats_usage ) ),
				true );

		// The rank argument only appears for web users; other users see the account text whatever
		// rank was passed.
		mmi[2] = new StatsMenuItem(
				getString( R.string.stats_rankings ),
				(ScriptureBrain.getInstance( context ).isWebUser()
						? getString( R.string.stats_rankings_rank ).concat( " " ).concat( rank )
						: getString( R.string.stats_rankings_acct )),
				true );

		lvStatsMenu = (ListView) vFragStats.findViewById( R.id.lvStatsMenu );

		ArrayAdapter<StatsMenuItem> adapter = new ArrayAdapter<StatsMenuItem>( context,
				R.layout.cell_main_menu, mmi )
		{
			@Override
			public View getView( int position, View convertView, ViewGroup parent )
			{
				// Reuses a recycled row view and inflates a new one only when none is given. All
				// three views are set on each call, so a recycled row keeps no text from its
				// previous position.
				if( convertView == null )
					convertView = context.getLayoutInflater().inflate( R.layout.cell_main_menu,
							null );

				((TextView) convertView.findViewById( R.id.tvMenuItem )).setText(
						mmi[position].sTitle );
				((TextView) convertView.findViewById( R.id.tvInformation )).setText(
						mmi[position].sAdditionalInfo );
				((TextView) convertView.findViewById( R.id.tvSpacerBar )).setVisibility(
						(mmi[position].bSpacerBar)
								? View.GONE
								: View.VISIBLE );
				return (convertView);
			}
		};

		lvStatsMenu.setAdapter( adapter );
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Cancels a running rank lookup, requesting interruption, so the lookup is not left
		// running after the fragment pauses.
		if( mtask != null )
			mtask.cancel( true );
	}

}
