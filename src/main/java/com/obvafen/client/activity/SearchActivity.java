/*
 * Hosts a search screen that shows a stack of fragments (search tabs, stats drill-down pages and a
 * results wrapper) and runs item or people searches through the web service. Input extras can
 * start a search right away; otherwise the tabs fragment is shown and stats and people lists are
 * fetched once and handed to any listeners that are waiting. One shared Search object collects the
 * text query, the country, an optional rating and the properties picked from stats, while
 * statsStack keeps the picked stats in step with the fragment stack so that popping a page removes
 * its property again. Results are cached and replayed to the SearchListener that is currently set.
 */
package com.obvafen.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvafen.client.R;
import com.obvafen.client.fragment.search.SearchTabsFragment;
import com.obvafen.client.fragment.search.SearchWrapperFragment;
import com.obvafen.client.fragment.search.StatsFragment;
import com.obvafen.client.model.AppEvent;
import com.obvafen.client.model.DetailedUser;
import com.obvafen.client.model.GoogleAnalyticsEvent;
import com.obvafen.client.model.ItemMeta;
import com.obvafen.client.model.ItemMetaList;
import com.obvafen.client.model.ItemsFilter;
import com.obvafen.client.model.Person;
import com.obvafen.client.model.Range;
import com.obvafen.client.model.categories.Category;
import com.obvafen.client.model.sell.Subcategory;
import com.obvafen.client.model.stats.CategoryStatsEntry;
import com.obvafen.client.model.stats.CompoundStatsEntry;
import com.obvafen.client.model.stats.StatsEntry;
import com.obvafen.client.model.stats.SubCategoryStatsEntry;
import com.obvafen.client.model.v2.Search;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.tool.CategoryManager;
import com.obvafen.client.tool.FragmentsTransitionsManager;
import com.obvafen.client.tool.Utils;
import com.obvafen.client.tool.event.AppEventManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SearchActivity extends AbstractLoadingActivity {
    /**
     * The public keys below name entries inside the nested bundle stored under BUNDLE_KEY, not
     * top-level intent extras.
     */
    public static final String BUNDLE_KEY_SEARCH_STRING = "search_string";
    public static final String BUNDLE_KEY = "bundle_key";
    public static final String BUNDLE_KEY_HIDE_SEARCH = "hide_search";
    public static final String BUNDLE_KEY_CUSTOM_FILTER = "bundle_key_custom_filter";
    public static final String BUNDLE_KEY_CUSTOM_SEARCH = "bundle_key_custom_search";
    public static final String BUNDLE_KEY_RATING_VALUE = "rating";
    public static final String BUNDLE_KEY_TARGET_TAB = "target_tab";
    public static final String BUNDLE_KEY_SHOPPING_LIST_NAME = "list_name";
    /**
     * Upper bound passed to Range when a search is requested.
     */
    private static final int MAX_COUNT = 100;
    /**
     * Chooses between the item search and the user search; the tabs fragment changes it through
     * SearchTypeListener.
     */
    private int searchType = Type.PRODUCT;
    /**
     * Mirrors the fragments added through pushFragment, in push order; the last element is the
     * visible page.
     */
    private LinkedList<Fragment> fragmentsStack = new LinkedList<Fragment>();
    private Search search;
    private EditText etSearch;
    private ItemsFilter filter;
    private ImageView ivClear;
    private SearchListener searchListener;
    private List<ItemMeta> searchItemResult;
    private List<DetailedUser> searchUserResult;
    /**
     * True after a query is submitted from the keyboard, false after the clear button;
     * FilterRemoveListener uses it to keep the typed text when criteria are reset.
     */
    private boolean fromActionBar = false;
    private CompoundStatsEntry statsEntry;
    private List<StatsListener> statsListeners = new ArrayList<StatsListener>();
    private ArrayList<Person> people;
    private List<PeopleListener> peopleListeners = new ArrayList<PeopleListener>();
    private List<SearchQueryChangeListener> searchQueryListeners = new ArrayList<SearchQueryChangeListener>();
    private Integer rating;
    //flag which hides Search Item on actionbar
    private boolean shouldHideSearch = false;
    /**
     * Stats entries picked while drilling down, last picked at the end; popping a stats or results
     * page removes its last element.
     */
    private LinkedList<StatsEntry> statsStack = new LinkedList<>();
    private String shoppingBannerName;
    /**
     * Lock objects that make each load callback and the matching get/remove listener methods run
     * one at a time.
     */
    private Object objectStats = new Object();
    private Object objectPeople= new Object();

    /**
     * Puts the tab number into a nested bundle under BUNDLE_KEY, which is the only place
     * handleInputParams looks.
     */
    public static void showSearch(FragmentActivity activity, int shoppingTab) {
        Bundle args = new Bundle();
        args.putInt(BUNDLE_KEY_TARGET_TAB, shoppingTab);
        Intent intent = new Intent(activity, SearchActivity.class);

        intent.putExtra(BUNDLE_KEY, args);

        activity.startActivity(intent);

    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.activity_search);
		// The default search must exist before handleInputParams runs, since that method may write
		// a string or rating onto it.
		resetSearch();
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Only when no search was launched from the extras does the screen start on the tabs page
        // and request stats and people; the tab argument comes from searchType as set by the
        // extras or left at PRODUCT.
        if (!handleInputParams()) {
            Bundle args = new Bundle();
            args.putInt("ARGUMENT_TAB", searchType);

            pushFragment(SearchTabsFragment.newInstance(), args, SearchTabsFragment.class.getSimpleName());
            callInitialRequests();
        }
	}


    /**
     *
     * @return whether search has been initiated immediately
     */
    private boolean handleInputParams() {
        // Steps run in a fixed order: the filter's search modifier first, then the plain string,
        // then a custom search that replaces the current object, and the rating last so it lands
        // on whichever Search object remains.
        boolean launchSearchImmediately = false;
        if (getIntent().hasExtra(BUNDLE_KEY)) {
            Bundle args = getIntent().getBundleExtra(BUNDLE_KEY);
            // Checked with containsKey so a missing rating stays null instead of becoming getInt's
            // default of 0.
            if (args.containsKey(BUNDLE_KEY_RATING_VALUE))
                rating = args.getInt(BUNDLE_KEY_RATING_VALUE);
            shouldHideSearch = args.getBoolean(BUNDLE_KEY_HIDE_SEARCH, false);
            shoppingBannerName = args.getString(BUNDLE_KEY_SHOPPING_LIST_NAME);
            searchType =  args.getInt(BUNDLE_KEY_TARGET_TAB,Type.PRODUCT);
            if (args.getSerializable(BUNDLE_KEY_CUSTOM_FILTER) != null) {
                filter = (ItemsFilter) args.getSerializable(BUNDLE_KEY_CUSTOM_FILTER);
                if (filter.getModifier("search") != null) {
                    search = (Search) filter.getModifier("search");
                }
                launchSearchImmediately = true;
            }
            // The string is written to the current search, which is the default one or the one
            // taken from the filter; a custom search below then replaces that object.
            if (!TextUtils.isEmpty(args.getString((BUNDLE_KEY_SEARCH_STRING)))) {
                search.setString(args.getString(BUNDLE_KEY_SEARCH_STRING));
                launchSearchImmediately = true;
            }

            if (args.getSerializable(BUNDLE_KEY_CUSTOM_SEARCH) != null) {
                search = (Search) args.getSerializable(BUNDLE_KEY_CUSTOM_SEARCH);
                launchSearchImmediately = true;
            }

            if(rating != null) {
                search.setRating(rating);
            }

            // Results page is pushed directly with no tabs page below it, so fragmentsStack holds
            // one page and back finishes the activity.
            if (launchSearchImmediately) {
                showSearchResultsFragment();
            }
        }
        return launchSearchImmediately;
    }


    private void callInitialRequests() {
        // On failure both callbacks do nothing, so statsEntry or people stays null and queued
        // listeners stay in their lists.
        getWebService().searchStats(new DataRequestCallback<CompoundStatsEntry>() {
            @Override
            public void onWebServiceResult(CompoundStatsEntry result) {
                // Holding objectStats here and in getStats means a listener either finds
                // statsEntry already set or is queued before reportStatsLoaded runs, never
                // neither.
                synchronized (objectStats) {
                    // Categories are merged in before the entry is published, so every listener
                    // sees the combined tree.
                    completeStatsWithCategories(result);
                    SearchActivity.this.statsEntry = result;
                    reportStatsLoaded();
                }

            }

            @Override
            public void onWebServiceException(Exception caught) {
            }
        });

        getWebService().peoples(new DataRequestCallback<ArrayList<Person>>() {
            @Override
            public void onWebServiceResult(ArrayList<Person> result) {
                synchronized (objectPeople) {
                    people = result;
                    reportPeopleLoaded();
                }

            }

            @Override
            public void onWebServiceException(Exception caught) {
            }
        });
    }

	private void resetSearch() {
		// Each reset builds a new object with only the user's country, dropping text, rating and
		// stats properties.
		search = new Search();
        String country = Utils.getUserCountry(this);
        search.addCountry(country);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // When hidden, no menu is inflated, so etSearch and ivClear stay null and the methods that
        // check them fall back to the search object.
        if (!shouldHideSearch) {
            getMenuInflater().inflate(R.menu.search_activity_menu, menu);
            new ActionSearchHandler(MenuItemCompat.getActionView(menu.findItem(R.id.menu_item_search_new)));
        }

		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, including ones not handled here, is reported as consumed by returning true.
        if(item.getItemId() == android.R.id.home) {
            handleBackPressed();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        handleBackPressed();
    }

    private void handleBackPressed() {
        // The bottom page is never popped; with one page or none, back closes the activity.
        if(fragmentsStack.size() > 1) {
            popFragment();
        } else {
            finish();
        }
    }
	
	/**
	 * Binds the action-bar search field: shows the clear icon while text is present, resets the
	 * query when the field becomes empty and runs a search on the keyboard's search action.
	 */
	private class ActionSearchHandler implements View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {

		public ActionSearchHandler(View actionSearchFiledView) {
            // The fields are assigned only when the action view exists, and the text and editor
            // listeners are attached only when both child views were found.
            if (actionSearchFiledView != null) {
                etSearch = (EditText) actionSearchFiledView.findViewById(R.id.text);
                ivClear = (ImageView) actionSearchFiledView.findViewById(R.id.image_clear);
                // Fills in a query that was already set, such as one passed in the extras.
                if(search != null && !TextUtils.isEmpty(search.getString()))
                    etSearch.setText(search.getString());
                // Width comes from getActionBarWidth in density-independent units and is passed
                // through Utils.pxFromDp.
                etSearch.setWidth(Utils.pxFromDp(getApplicationContext(), getActionBarWidth()));

                if (ivClear != null) {
                    ivClear.setOnClickListener(this);
                }
                if (etSearch != null && ivClear != null) {
                    etSearch.addTextChangedListener(this);
                    etSearch.setOnEditorActionListener(this);
                }
            }

		}
		
		@Override
		public void onClick(View v) {
			if(etSearch != null) {
				// Setting empty text also triggers afterTextChanged, which clears the search
				// string and notifies query listeners.
				etSearch.setText("");
				ivClear.setVisibility(View.INVISIBLE);
				fromActionBar = false;
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(s.length() > 0) {
				ivClear.setVisibility(View.VISIBLE);
			} else {
				ivClear.setVisibility(View.INVISIBLE);
			}				
		}
		
		@Override
		public void afterTextChanged(Editable s) {
            // Only an empty field updates the search while typing; any other text reaches the
            // search object only when the keyboard search action is pressed.
            if(s.toString().isEmpty()) {
                search.setString(null);
                reportSearchQueryChanged(etSearch.getText().toString(), true);
            }
        }

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if(actionId == EditorInfo.IME_ACTION_SEARCH) {

                // Search may have been replaced from outside, so a null value is rebuilt with the
                // default country.
                if(search == null) {
                    resetSearch();
                }
                reportSearchQueryChanged(etSearch.getText().toString(), true);
				fromActionBar = true;
				// Whitespace-only input counts as no query; for example "   " sets the string to
				// null.
				if (TextUtils.isEmpty(etSearch.getText()) ||
						TextUtils.isEmpty(etSearch.getText().toString().trim())) {
					search.setString(null);
				} else {
					search.setString(etSearch.getText().toString());
				}
				// Item searches run even with an empty query, while people searches need text and
				// show a toast otherwise.
				if (searchType == Type.PRODUCT) {
					// If the results page is already on top it is reused by searching again;
					// otherwise a new results page is pushed, which also searches.
					if (fragmentsStack.peekLast() instanceof SearchWrapperFragment) {
						performSearch();
					} else {
						showSearchResultsFragment();
					}
				} else if (searchType == Type.PEOPLE) {
					if (!TextUtils.isEmpty(etSearch.getText().toString()) &&
							!TextUtils.isEmpty(etSearch.getText().toString().trim())) {
						if (fragmentsStack.peekLast() instanceof SearchWrapperFragment) {
							performSearch();
						} else {
							showSearchResultsFragment();
						}
					} else {
						Toast.makeText(SearchActivity.this,
								getString(R.string.empty_search_string_toast_message), Toast.LENGTH_LONG).show();
					}
				}
				// Returning true consumes the search action; other actions return false and keep
				// their default handling.
				return true;
			}
			return false;
		}

    }

    private int getActionBarWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Converts the screen width from pixels to density-independent units: for example 1080
        // pixels at density 3.0 gives 360.
        int result  = (int)(metrics.widthPixels/getApplicationContext().getResources().getDisplayMetrics().density);
        return result;
    }

    protected void reportStatsLoaded() {
        // Called only from the stats callback after statsEntry is assigned.
        if (statsEntry == null) {
            throw new AssertionError("Error. reportStatsLoaded should be called after stats are loaded");
        }
        for (StatsListener l : statsListeners) {
            l.onStatsReceived(statsEntry);
        }
        // Each listener is served once; later callers of getStats are answered directly because
        // statsEntry is then set.
        statsListeners.clear();//don't report twice
    }
    
    /**
     * Called from the people callback while it holds objectPeople, and the method also locks the
     * activity itself.
     */
    protected synchronized void reportPeopleLoaded() {
    	if (people == null) {
            throw new AssertionError("Error. reportPeopleLoaded should be called after stats are loaded");
        }
        for (PeopleListener l : peopleListeners) {
            l.onPeopleReceived(people);
        }
        peopleListeners.clear();//don't report twice
    }

    protected void reportItemSearchComplete() {
        // Results are delivered only while the matching tab is selected, so an item result
        // arriving after a switch to people is kept but not passed on.
        if(searchListener != null && searchType == Type.PRODUCT) {
            searchListener.onReceiveItemResult(searchItemResult);
        }
    }
    
    protected void reportUserSearchComplete() {
    	if(searchListener != null && searchType == Type.PEOPLE) {
            searchListener.onReceiveUserResult(searchUserResult);
        }
    }

    protected void reportStartLoading() {
        if(searchListener != null) {
            searchListener.onStartLoading();
        }
    }

    /**
     * fromBar is passed through unchanged; both calls in this class pass true.
     */
    protected void reportSearchQueryChanged(String query, boolean fromBar) {
        for(SearchQueryChangeListener l: searchQueryListeners) {
            l.onSearchQueryChanged(query, fromBar);
        }
    }

    public void addSearchQueryChangeListener(SearchQueryChangeListener listener) {
        // Null listeners are rejected with an AssertionError instead of being stored and failing
        // later in the loop.
        if (listener == null) {
            throw new AssertionError();
        }
        searchQueryListeners.add(listener);
    }

    public void removeSearchQueryChangeListener(SearchQueryChangeListener listener) {
        searchQueryListeners.remove(listener);
    }


    public int getSearchType() {
        return searchType;
    }

    /**
     * Answers at once when stats are loaded, otherwise queues the listener until
     * reportStatsLoaded; a null listener throws.
     */
    public void getStats(StatsListener listener) {
        synchronized (objectStats) {
            if (listener == null) {
                throw new AssertionError("Error. listener shouldn't be null");
            }
            if (statsEntry != null) {
                listener.onStatsReceived(statsEntry);
            } else {
                statsListeners.add(listener);
            }
        }
    }

    public void removeStatsListener(StatsListener listener) {
        synchronized (objectStats) {
            if (listener == null) {
                throw new AssertionError("Error. listener shouldn't be null");
            }
            statsListeners.remove(listener);
        }

    }

    /**
     * Same pattern as getStats: answered at once if the people list is loaded, queued otherwise.
     */
    public void getPeople(PeopleListener listener) {
        synchronized (objectPeople) {
            if (listener == null) {
                throw new AssertionError("Error. listener shouldn't be null");
            }
            if (people != null) {
                listener.onPeopleReceived(people);
            } else {
                peopleListeners.add(listener);
            }
        }

    }

    public void removePeopleListener(PeopleListener listener) {
        synchronized (objectPeople) {
            if (listener == null) {
                throw new AssertionError("Error. listener shouldn't be null");
            }
            peopleListeners.remove(listener);
        }

    }

    /**
     * Loading is signalled before the request is made; the web callbacks later deliver through
     * reportItemSearchComplete or reportUserSearchComplete.
     */
    public void performSearch() {
        reportStartLoading();
        Range range = new Range(0, MAX_COUNT);
        // Analytics search events are recorded only for a non-empty query string.
        if(!TextUtils.isEmpty(search.getString())) {
            trackSearchEvent(search.getString());
        }
        if(searchType == Type.PRODUCT) {
            searchItem(range);
        } else if(searchType == Type.PEOPLE) {
            searchUser(range);
        }
    }
    
    private void searchItem(Range range) {
        // The filter is created lazily when none came from the extras, and the current Search is
        // attached as its "search" modifier on every call.
        if (filter == null) {
            filter = new ItemsFilter("itemsearch");
        }
        filter.addModifier("search", search);

        // Keeps the action-bar field showing the query actually searched, for example after it was
        // set from the extras.
        if (!TextUtils.isEmpty(search.getString()) && etSearch != null) {
            etSearch.setText(search.getString());
        }

        getWebService().getItemMetas(filter, range, true, new DataRequestCallback<ItemMetaList>() {
            @Override
            public void onWebServiceException(Exception caught) {
                // On failure an empty list is stored and reported, so the listener still gets a
                // result and can end its loading state.
                searchItemResult = new ArrayList<ItemMeta>(0);
                reportItemSearchComplete();

            }

            @Override
            public void onWebServiceResult(ItemMetaList result) {
                searchItemResult = result.getItemMetas();
                reportItemSearchComplete();
            }
        });
        AppEventManager.getInstance().createEvent(AppEvent.createEvent(R.string.analytics_event_searched_item,this));
        
    }
    
    private void searchUser(Range range) {
    	// The action-bar text wins when the field exists; otherwise the query comes from the
    	// search object.
    	String query = etSearch != null ? etSearch.getText().toString() : search.getString();
    	// Empty or whitespace-only queries send no request, only a toast, and no analytics event
    	// is created.
    	if(TextUtils.isEmpty(query) ||
    			TextUtils.isEmpty(query.trim())) {
    		Toast.makeText(SearchActivity.this, getString(R.string.empty_search_string_toast_message), Toast.LENGTH_LONG).show();
    	} else {
    		String country = Utils.getUserCountry(this);
            getWebService().findUsers(query, country, range, true, new DataRequestCallback<List<DetailedUser>>() {

                @Override
                public void onWebServiceResult(List<DetailedUser> result) {
                    searchUserResult = result;
                    reportUserSearchComplete();

                }

                @Override
                public void onWebServiceException(Exception caught) {
                    // As for items, a failure becomes an empty list so the listener is still
                    // answered.
                    searchUserResult = new ArrayList<DetailedUser>(0);
                    reportUserSearchComplete();
                }
            });
            AppEventManager.getInstance().createEvent(AppEvent.createEvent(R.string.analytics_event_searched_user,this));
    	}
        
    }

    /**
     * Replays any cached results so a page that sets its listener after a search finished still
     * receives them; the type checks in the report methods still apply.
     */
    public void setSearchListener(SearchListener searchListener) {
        this.searchListener = searchListener;
        if(searchItemResult != null) {
            reportItemSearchComplete();
        }
        
        if(searchUserResult != null) {
        	reportUserSearchComplete();
        }
    }
    

    /**
     * Runs after the fragment has been taken off fragmentsStack, so peekLast here gives the page
     * that will be shown next.
     */
    private void checkIfPopItemFragment(Fragment fragment) {
        //remove search criteria if poping fragment
        if (fragment instanceof SearchWrapperFragment) {
            SearchWrapperFragment currentFragment = (SearchWrapperFragment) fragment;
            // Only results pages opened from a picked stat have both values set; those added by
            // the no-argument showSearchResultsFragment leave statsStack as it is.
            if (currentFragment.getSelectedStatsParent() != null && currentFragment.getSelectedStats() != null) {
                currentFragment.getSelectedStatsParent().removeSearchProperty(search, currentFragment.getSelectedStats());
                statsStack.pollLast();
            }
        } else if (fragment instanceof StatsFragment) {
            StatsFragment statsFragment = (StatsFragment) fragment;
            // A stats page always pushed an entry onto statsStack in showNewStatsFragment, so one
            // is removed without checks.
            statsStack.pollLast();
            // Where the page below is also a stats page with a compound parent, the property it
            // added for the popped page's parent is taken off the search.
            if (fragmentsStack.peekLast() instanceof StatsFragment) {
                StatsFragment previousFragment = (StatsFragment) fragmentsStack.peekLast();
                if (previousFragment.getSelectedStatsParent() != null &&
                        previousFragment.getSelectedStatsParent() instanceof CompoundStatsEntry) {
                    if (statsFragment.getSelectedStatsParent() != null) {
                        previousFragment.getSelectedStatsParent().removeSearchProperty(search, statsFragment.getSelectedStatsParent());
                    }
                }
            }
        }
    }

    public void showSearchResultsFragment(CompoundStatsEntry compoundStatsEntry, StatsEntry selectedStat) {
        // The stat is recorded and added to the search before search.toString is put in the
        // bundle, so the page's argument already includes it.
        statsStack.addLast(selectedStat);
        compoundStatsEntry.addSearchProperty(search, selectedStat);
        SearchWrapperFragment fragment = new SearchWrapperFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("ARGUMENT_PARENT_STATS", compoundStatsEntry);
        bundle.putParcelable("ARGUMENT_STATS", selectedStat);
        bundle.putString("ARGUMENT_SEARCH", search.toString());
        // The tag includes the stat's text so pages for different stats get different tags.
        pushFragment(fragment, bundle, SearchWrapperFragment.class.getSimpleName() + selectedStat.toString());
        performSearch();
    }

    public void showSearchResultsFragment() {
        SearchWrapperFragment fragment = new SearchWrapperFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ARGUMENT_SEARCH", search.toString());
        bundle.putString(BUNDLE_KEY_SHOPPING_LIST_NAME, shoppingBannerName);
        // Passes the most recently picked stat, if any, so the page knows what narrowed the
        // results.
        if (!statsStack.isEmpty()) {
            bundle.putParcelable("ARGUMENT_STATS", statsStack.peekLast());
        }
        pushFragment(fragment, bundle, SearchWrapperFragment.class.getSimpleName());
        performSearch();
    }

    /**
     * Narrows the search like the results variant but runs no search; the caller supplies the page
     * arguments.
     */
    public void showNewStatsFragment(CompoundStatsEntry parentStats, StatsEntry selectedStats, Bundle bundle) {
        statsStack.addLast(selectedStats);
        parentStats.addSearchProperty(search, selectedStats);
        pushFragment(new StatsFragment(), bundle, StatsFragment.class.getSimpleName() + selectedStats.toString());
    }

    /**
     * Listeners are attached after the page has been pushed; each push creates a new listener
     * instance.
     */
    protected void handleFragmentPush(Fragment fragment) {
        if (fragment instanceof SearchTabsFragment) {
            ((SearchTabsFragment) fragment).setSearchTypeListener(new SearchTypeListener());
        }

        if (fragment instanceof SearchWrapperFragment) {
            ((SearchWrapperFragment) fragment).setFilterRemoveListener(new FilterRemoveListener());
        }
    }

    public void pushFragment(Fragment fragment, Bundle bundle, String tag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        // The third argument is 1 here and 2 in popFragment, so push and pop can use different
        // animations.
        FragmentsTransitionsManager.getInstance().applyAnimation(ft, 0, 1);

        Fragment prevFragment = fragmentsStack.peekLast();
        if (prevFragment != null) {
            // The previous page is detached instead of removed, so it can be attached again on
            // pop.
            ft.detach(prevFragment);
        }
        // The list is updated in the same call as the transaction, so fragmentsStack reflects the
        // new top even before the commit has been carried out.
        fragmentsStack.addLast(fragment);//add to the stack
        fragment.setArguments(bundle);
        ft.add(R.id.fragments_content, fragment, tag);//push to the stack
        ft.commit();
        handleFragmentPush(fragment);
    }

    public void popFragment() {
        if (!fragmentsStack.isEmpty()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            FragmentsTransitionsManager.getInstance().applyAnimation(ft, 0, 2);
            // Taken off the list before checkIfPopItemFragment so that method's peekLast refers to
            // the page underneath.
            Fragment poppedFragment = fragmentsStack.pollLast();//remove from the stack
            checkIfPopItemFragment(poppedFragment);//process some logic
            ft.remove(poppedFragment);//remove the popped fragment in the transaction
            if (!fragmentsStack.isEmpty()) {//attach the fragment if it is not empty
                ft.attach(fragmentsStack.peekLast());
            }
            ft.commit();
        }
    }


    /**
     * Changing the tab only changes searchType; it does not start a search.
     */
    private class SearchTypeListener implements SearchTabsFragment.SearchTypeChangeListener {

        @Override
        public void onSearchTypeChanged(int type) {
            searchType = type;
        }
    }

    /**
     * Builds a "category" group with one entry per category and its subcategories, then inserts it
     * into the loaded stats.
     */
    private void completeStatsWithCategories(CompoundStatsEntry statsEntry) {
        if (statsEntry == null) {
            throw new AssertionError();
        }

        List<StatsEntry> categoryEntries = new ArrayList<StatsEntry>();

        for (Category category : CategoryManager.getInstance(this).getCategories()) {
            CategoryStatsEntry categoryStatsEntry = new CategoryStatsEntry();
            categoryStatsEntry.setName(category.getLocalizedTitle());
            categoryStatsEntry.setCategory(category.getCategory());

            List<SubCategoryStatsEntry> subCategoryStatsEntries = new ArrayList<SubCategoryStatsEntry>();
            for (Subcategory subcategory : category.getSubcategories()) {
                SubCategoryStatsEntry subCategoryStatsEntry = new SubCategoryStatsEntry();
                subCategoryStatsEntry.setName(subcategory.getName());
                subCategoryStatsEntry.setSubcategory(subcategory);
                subCategoryStatsEntries.add(subCategoryStatsEntry);
            }

            // Where a category has an "all" subcategory, it goes first; for example [A, B] becomes
            // [All, A, B].
            if (CategoryManager.hasAllSubCategory(category)) {
                Subcategory allSubcategory = CategoryManager.getInstance(this).getAllSubCategory();
                SubCategoryStatsEntry.AllSubCategoryStatsEntry subCategoryStatsEntry =
                        new SubCategoryStatsEntry.AllSubCategoryStatsEntry();
                subCategoryStatsEntry.setName(allSubcategory.getName());
                subCategoryStatsEntry.setSubcategory(allSubcategory);
                subCategoryStatsEntries.add(0, subCategoryStatsEntry);//add it as a first element
            }

            categoryStatsEntry.addInnerStats(subCategoryStatsEntries);

            categoryEntries.add(categoryStatsEntry);
        }
        CompoundStatsEntry categoryStats = new CompoundStatsEntry();

        categoryStats.setName("category");
        categoryStats.setDisplayName(getString(R.string.search_categories));
        categoryStats.setInnerStats(categoryEntries);

        // The group goes just before the last element: [X, Y, Z] becomes [X, Y, category, Z], and
        // [X] becomes [category, X]; a null or empty list gets nothing.
        List<StatsEntry> categories = statsEntry.getInnerStats();
        if (categories != null && !categories.isEmpty()) {
            categories.add(categories.size() - 1, categoryStats);
        }
    }

    /**
     * Clears all picked criteria: a fresh search, an empty statsStack and no stats pages in the
     * list, then searches again.
     */
    private class FilterRemoveListener implements SearchWrapperFragment.FilterRemoveListener {

        @Override
        public void onFilterRemove() {
            resetSearch();
            statsStack.clear();
            // After a keyboard search the typed text is kept, since resetSearch dropped it.
            if (fromActionBar) {
                search.setString(etSearch.getText().toString());
            }
            List<Integer> positionInStackToRemove = new ArrayList<Integer>();
            // Indices are collected first because removing while iterating the list would throw a
            // ConcurrentModificationException.
            for (Fragment f : fragmentsStack) {
                if (f instanceof StatsFragment) {
                    positionInStackToRemove.add(fragmentsStack.indexOf(f));
                }
            }
            // remove from the highest position so earlier positions stay valid
            for (int index = positionInStackToRemove.size() - 1; index >= 0; index--) {
                // The int cast selects remove by index instead of remove by object; for example
                // [Tabs, Stats, Stats, Wrapper] gives [1, 2] and ends as [Tabs, Wrapper]. Only the
                // list is edited here, with no fragment transaction.
                fragmentsStack.remove((int) positionInStackToRemove.get(index));
            }
            performSearch();
        }
    }

    /**
     * Receives search results for the page that shows them; onStartLoading comes before each
     * result.
     */
    public static interface SearchListener {
        public void onReceiveItemResult(List<ItemMeta> searchItemResult);
        public void onReceiveUserResult(List<DetailedUser> searchUserResult);
        public void onStartLoading();
    }

    public static interface StatsListener {
        void onStatsReceived(CompoundStatsEntry compoundStatsEntry);
    }

    public static interface PeopleListener {
        void onPeopleReceived(ArrayList<Person> people);
    }

    public static interface SearchQueryChangeListener {
        void onSearchQueryChanged(String query, boolean fromBar);
    }

    /**
     * Values for searchType; the extras may pass either under BUNDLE_KEY_TARGET_TAB.
     */
    public static final class Type {
        public static final int PRODUCT = 1;
        public static final int PEOPLE =     2;
    }
  
    /**
     * Any type other than PRODUCT is recorded with the user-search action.
     */
    private void trackSearchEvent(String query) {
        AppEventManager.getInstance().createEvent(GoogleAnalyticsEvent.getEvent(
                R.string.analytics_category_search,
                (searchType == Type.PRODUCT) ? R.string.analytics_action_search_item : R.string.analytics_action_search_user,
                query,
                this));
    }


}
