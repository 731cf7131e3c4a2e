/*
 * Hosts one ArticleListFragment set to the collected-articles list, and reloads it when an opened
 * article reports that its collect state changed. onCreate adds the fragment only on a fresh start
 * and otherwise looks up the restored one, so articleListFragment refers to the fragment actually
 * in the container. onActivityResult relies on that reference.
 */
package com.selvonor.handprogramlession;

import android.content.Intent;
import android.os.Bundle;

import com.selvonor.handprogramlession.main.Lession.ArticleListFragment;

/**
 * 我的收藏：收藏的文章列表
 */
public class MyCollectActivity extends BaseActivity {

    private ArticleListFragment articleListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_collect);
        getSupportActionBar().setTitle("我的收藏");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After a restore the fragment is back in the manager and keeps its list type from its
        // saved state.
        if (savedInstanceState == null) {
            // The list type is set before the add is committed, so the fragment already has it
            // when its lifecycle starts.
            articleListFragment = new ArticleListFragment();
            articleListFragment.setListType(ArticleListFragment.ListType.IS_MY_COLLECT);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.my_collect_content, articleListFragment)
                    .commit();
        } else {
            // findFragmentById returns null when the container is empty, which onActivityResult
            // guards against.
            articleListFragment = (ArticleListFragment) getSupportFragmentManager().findFragmentById(R.id.my_collect_content);
        }
    }

    /**
     * The list starts ArticleActivity from this activity with request code 272, and the article
     * answers with result 272. When the article was collected or uncollected there, the list
     * reloads.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All parts must hold. A foreign request, another result code, a missing intent or an
        // unchanged state leaves the list as it is.
        if (requestCode == 272 && resultCode == 272 && data != null
                && data.getBooleanExtra("is_collect_stat_change", false)
                && articleListFragment != null) {
            articleListFragment.onRefresh();
        }
    }
}
