/*
 * Feeds a RecyclerView with one lesson's article AVObjects, plus a trailing loading row that is
 * stored as a null entry. A scroll listener sets the loading flag and calls
 * LoadMoreListener.onLoadMore once the list can no longer scroll down. showLoadingItem and
 * hideLoadingItem add and remove the loading row. finishLoading clears the flag so the next time
 * the list bottoms out another request is made. Each article row shows title, author, date,
 * thumbnail and comment count, and uses the read title color for ids recorded under lessionId in
 * StringSetCache. Tapping a row marks it read, opens ArticleActivity and remembers the article so
 * updateCommentCount can later change its count.
 */
package com.selvonor.handprogramlession.main.Lession;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.bumptech.glide.Glide;
import com.selvonor.handprogramlession.R;
import com.selvonor.handprogramlession.main.ArticleContent.ArticleActivity;
import com.selvonor.handprogramlession.util.AppUtils;
import com.selvonor.handprogramlession.util.StringSetCache;
import com.selvonor.handprogramlession.view.WrapContentLinearLayoutManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class LessionAdapter extends RecyclerView.Adapter {

    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder.
     */
    private final int typeLoading = 0;
    private final int typeItem = 1;
    /**
     * Set by the scroll listener just before onLoadMore and cleared only by finishLoading, so at
     * most one request is made until then; it is set even when no listener is registered.
     */
    private boolean loading;
    /**
     * May end with one null entry for the loading row; updateCommentCount skips nulls and
     * onBindViewHolder only reads articles for article holders.
     */
    private ArrayList<AVObject> articles = new ArrayList<AVObject>();
    private Context context;
    private int pageSize = 5;
    private LoadMoreListener loadMoreListener;
    /**
     * Key of the StringSetCache set that read article ids are stored in and looked up from; it
     * should be set before rows are bound.
     */
    private String lessionId;
    private int lastVisiblePosition;
    private int firstVisiblePosition;
    /**
     * Article from the most recent accepted row click, returned by getCurrentArticle.
     */
    private AVObject mCurrentArticle;

    public LessionAdapter(Context context, RecyclerView recyclerView) {
        this.context = context;
        // Without a WrapContentLinearLayoutManager no scroll listener is added, so onLoadMore is
        // never called.
        if (recyclerView.getLayoutManager() instanceof WrapContentLinearLayoutManager) {
            final WrapContentLinearLayoutManager layoutManager = (WrapContentLinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView
                    .addOnScrollListener(new RecyclerView.OnScrollListener() {

                        // Requests more items once the list can no longer scroll down
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            firstVisiblePosition = layoutManager
                                    .findFirstVisibleItemPosition();
                            lastVisiblePosition = layoutManager
                                    .findLastVisibleItemPosition();
                            if (!loading) {
                                // Direction 1 means downward; false means the list is already at
                                // its bottom edge.
                                if (!recyclerView
                                        .canScrollVertically(1)) {
                                    loading = true;
                                    if (loadMoreListener != null) {
                                        loadMoreListener.onLoadMore();
                                    }
                                }
                            }
                        }
                    });
        }
    }

    public void setLoadMoreListener(LoadMoreListener mOnLoadMoreListener) {
        this.loadMoreListener = mOnLoadMoreListener;
    }

    // A null entry stands for the loading row
    @Override
    public int getItemViewType(int position) {
        return articles.get(position) == null ? typeLoading : typeItem;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == typeItem) {
            View view = LayoutInflater.from(context).inflate(
                    R.layout.lession_list_item, parent, false);
            viewHolder = new LessionViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.layout_loading_item, parent, false);
            viewHolder = new LoadingViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LessionViewHolder) {
            final AVObject article = articles.get(position);
            LessionViewHolder viewHolder = (LessionViewHolder) holder;
            viewHolder.title.setText(article.getString("Title"));
            // Both branches set a color because a recycled holder keeps the color of the row it
            // last showed.
            if (StringSetCache.getInstance(context).contains(lessionId,
                    article.getObjectId())) {
                viewHolder.title.setTextColor(ContextCompat.getColor(context,
                        R.color.lession_list_item_title_color_read));
            } else {
                viewHolder.title.setTextColor(ContextCompat.getColor(context,
                        R.color.lession_list_item_title_color));
            }

            String author = article.getString("Author");
            // Author, date, photo and count each set state in both branches for the same recycling
            // reason.
            if (TextUtils.isEmpty(author)) {
                viewHolder.author.setVisibility(View.GONE);
            } else {
                viewHolder.author.setVisibility(View.VISIBLE);
                viewHolder.author.setText(author);
            }
            if (article.getDate("createTime") != null) {
                viewHolder.createTime.setVisibility(View.VISIBLE);
                // formatDate turns the stored date's epoch millis into a yyyy-MM-dd string.
                viewHolder.createTime.setText(formatDate(article.getDate(
                        "createTime").getTime()));
            } else {
                viewHolder.createTime.setVisibility(View.GONE);
            }

            String thumbnailPhoto = articles.get(position).getString(
                    "ThumbnailPhoto");
            if (!TextUtils.isEmpty(thumbnailPhoto)) {
                Glide.with(context).load(thumbnailPhoto)
                        .centerCrop().into(viewHolder.photo);
            } else {
                // Clearing the drawable stops a recycled view from showing the previous row's
                // thumbnail.
                viewHolder.photo.setImageDrawable(null);
            }
            AVObject articleData = article.getAVObject("ArticleData");
            // The count line shows only for a positive CommentsCount; missing ArticleData or a
            // count of 0 hides it.
            if (articleData != null && articleData.getInt("CommentsCount") > 0) {
                viewHolder.commentCount.setVisibility(View.VISIBLE);
                viewHolder.commentCount.setText("\u8bc4\u8bba:"
                        + articleData.getInt("CommentsCount"));
            } else {
                viewHolder.commentCount.setVisibility(View.GONE);
                viewHolder.commentCount.setText("");
            }

            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // When AppUtils.checkClickInterval returns false the tap is ignored entirely.
                    if (AppUtils.checkClickInterval()) {
                        mCurrentArticle = article;
                        // The id is recorded before the rebind at notifyItemChanged, so the row
                        // redraws with the read title color.
                        StringSetCache.getInstance(context).addItem(lessionId,
                                article.getObjectId());
                        Intent intent = new Intent(context,
                                ArticleActivity.class);
                        intent.putExtra("article_id", article.getObjectId());
                        if (context instanceof Activity) {
                            // 272 is the request code passed with the launch; a context that is
                            // not an Activity starts nothing, but the article is still marked
                            // read.
                            AppUtils.startActivityForResultWithAnim(
                                    (Activity) context, intent,
                                    272);
                        }

                        notifyItemChanged(position);
                    }
                }
            });
        } else {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // The loading row only needs its spinner set to indeterminate.
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    public void finishLoading() {
        loading = false;
    }

    /**
     * Formats epoch millis as yyyy-MM-dd; the zone set last is the device default, so 0 ms gives
     * 1970-01-01 in a zone at or east of UTC and 1969-12-31 west of it.
     */
    private String formatDate(long commitDate) {
        DateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd");
        mFormat.setTimeZone(TimeZone
                .getTimeZone("UTC"));
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(commitDate);
        mFormat.setTimeZone(TimeZone.getDefault());
        return mFormat.format(mCalendar.getTime());
    }

    @Override
    public int getItemCount() {
        return articles == null ? 0 : articles.size();
    }

    /**
     * Replaces all entries, including any loading row; null or empty input leaves the list empty.
     * It does not notify, so the caller must refresh the view.
     */
    public void setArticles(List<AVObject> items) {
        articles.clear();
        if (items != null && items.size() != 0) {
            articles.addAll(items);
        }
    }

    /**
     * Appends the null loading row at the end and refreshes the whole list.
     */
    public void showLoadingItem() {
        articles.add(null);
        notifyDataSetChanged();
    }

    /**
     * Removes the last entry whatever it is, so it belongs only after showLoadingItem with nothing
     * appended since; an empty list is left unchanged.
     */
    public void hideLoadingItem() {
        if (articles.size() != 0) {
            articles.remove(articles.size() - 1);
            notifyDataSetChanged();
        }
    }

    public void setLessionId(String lessionId) {
        this.lessionId = lessionId;
    }

    public AVObject getCurrentArticle() {
        return mCurrentArticle;
    }

    public void setCurrentArticle(AVObject currentArticle) {
        mCurrentArticle = currentArticle;
    }

    /**
     * Searches in order for the first entry with this object id and adds or subtracts one from its
     * in-memory ArticleData CommentsCount, then rebinds that row. Example: a count of 1 with
     * isIncrease false becomes 0, and the rebind hides the count line. An empty id returns at
     * once.
     */
    public void updateCommentCount(String articleId, boolean isIncrease) {
        if (TextUtils.isEmpty(articleId) || articles == null) {
            return;
        }

        for (int i = 0; i < articles.size(); i++) {
            AVObject tempArticle = articles.get(i);
            if (tempArticle != null && articleId.equals(tempArticle.getObjectId())) {
                AVObject tempArticleData = tempArticle.getAVObject("ArticleData");
                if (tempArticleData != null) {
                    int count = tempArticleData.getInt("CommentsCount");
                    int plus = isIncrease ? 1 : -1;
                    count += plus;
                    tempArticleData.put("CommentsCount", count);
                    notifyItemChanged(i);
                }
                // The search stops at the first id match, even when that article has no
                // ArticleData and nothing changed.
                break;
            }
        }
    }

    /**
     * Called from the scroll listener, at most once until finishLoading is called.
     */
    public interface LoadMoreListener {
        void onLoadMore();
    }

    /**
     * Holds the views of one lession_list_item row, looked up once when the holder is created.
     */
    static class LessionViewHolder extends RecyclerView.ViewHolder {
        ImageView photo;
        TextView title;
        TextView author;
        TextView createTime;
        View container;
        TextView commentCount;

        public LessionViewHolder(View view) {
            super(view);
            this.photo = (ImageView) view.findViewById(R.id.card_photo);
            this.title = (TextView) view.findViewById(R.id.card_title);
            this.author = (TextView) view.findViewById(R.id.card_author);
            this.createTime = (TextView) view
                    .findViewById(R.id.card_create_time);
            this.container = view.findViewById(R.id.container);
            this.commentCount = (TextView) view
                    .findViewById(R.id.card_comment_num);
        }
    }

    /**
     * Holder for the loading row's progress bar.
     */
    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }
}
