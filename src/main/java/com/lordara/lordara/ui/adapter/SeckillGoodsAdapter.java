/*
 * Binds flash-sale entries on top of SimpleRecyclerViewBaseAdapter: each item shows the goods
 * image and price, and tapping it opens the product page in BearX5WebViewActivity. Item width
 * depends on how many entries are loaded, and the first item gets an extra left margin. The base
 * class handles headers and footers and passes in list indices, so position here is always an
 * index into list.
 */
package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.bean.GoodsInfo;
import com.lordara.lordara.bean.SeckillContentSaleInfoBean;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.ui.home.BearX5WebViewActivity;
import com.lordara.lordara.utils.AppUtils;

import java.util.List;
import java.util.TreeMap;

public class SeckillGoodsAdapter extends SimpleRecyclerViewBaseAdapter<SeckillContentSaleInfoBean, SeckillGoodsAdapter.GoodsImageItemViewHolder> {

	/**
	 * The raw list is handed to the base constructor, which copies it into its own ArrayList.
	 */
	public SeckillGoodsAdapter(Activity context, List list) {
		super(context, list);
	}

	@Override
	protected void onBindChildViewHolder(GoodsImageItemViewHolder holder, final int position) {
		GoodsInfo goodsInfo = list.get(position).getGoodsInfo();
		// Position 0 is the first data item, not counting headers; the else branch resets the
		// margin to 0 because a holder that once showed the first item may be reused further
		// along. The view's layout params must be LinearLayout.LayoutParams or the cast fails.
		if (position == 0) {
			((LinearLayout.LayoutParams) holder.itemView.findViewById(R.id.item_seckill_goods_view).getLayoutParams()).leftMargin = AppUtils.dpToPx(5.0f);
		} else {
			((LinearLayout.LayoutParams) holder.itemView.findViewById(R.id.item_seckill_goods_view).getLayoutParams()).leftMargin = 0;
		}
		// Width is set on each bind, using the current list size, so a reused holder fits it. One
		// item is 200dp. Two items are half of (screen width − 15dp) each; e.g. 1080px at density 3
		// gives (1080 − 45) / 2 = 517px. Three or more items are 148dp each.
		if (list.size() == 1) {
			holder.itemView.findViewById(R.id.item_seckill_goods_view).getLayoutParams().width = AppUtils.dpToPx(200.0f);
		} else if (list.size() == 2) {
			holder.itemView.findViewById(R.id.item_seckill_goods_view).getLayoutParams().width = (int) ((AppUtils.getScreenWidth() - AppUtils.dpToPx(15.0f)) / 2.0f);
		} else {
			holder.itemView.findViewById(R.id.item_seckill_goods_view).getLayoutParams().width = AppUtils.dpToPx(148.0f);
		}
		holder.initData(mActivity, goodsInfo);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The URL is built at tap time from the goods id of the entry at the bound index,
				// passed as the "id" query parameter.
				TreeMap<String, String> param = new TreeMap<String, String>();
				param.put("id", list.get(position).getGoods_id());
				Intent intent = new Intent(mActivity, BearX5WebViewActivity.class);
				intent.putExtra("url", HttpHelper.createGetUrl("/shop-mobile/web-product-info/index.html", param));
				mActivity.startActivity(intent);
			}
		});
	}

	@Override
	public RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
		// The holder looks up its image and text views once, in its constructor.
		RecyclerView.ViewHolder viewHolder = new SeckillGoodsAdapter.GoodsImageItemViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_seckill_goods_layout, null));
		return viewHolder;
	}

	public static final class GoodsImageItemViewHolder extends RecyclerView.ViewHolder {

		private ImageView goodsImage;
		private ImageView goodsIconImage;
		private TextView goodsPriceText;
		private TextView goodsSalePriceText;

		public GoodsImageItemViewHolder(View itemView) {
			super(itemView);
			goodsImage = (ImageView) itemView.findViewById(R.id.item_seckill_goods_image_iv);
			goodsIconImage = (ImageView) itemView.findViewById(R.id.item_seckill_goods_icon_iv);
			goodsPriceText = (TextView) itemView.findViewById(R.id.item_seckill_goods_price_text);
			goodsSalePriceText = (TextView) itemView.findViewById(R.id.item_seckill_goods_saleprice_text);
		}

		/**
		 * A null goodsInfo leaves whatever a previous bind put in the views.
		 */
		public void initData(Activity activity, GoodsInfo goodsInfo) {
			if (goodsInfo != null) {
				ImageCacheUtil.bindImage(activity, goodsImage, goodsInfo.getGoodsIconUrl(), R.drawable.empty_bg);
				// With a sale price above 0 the regular price is struck through in the sale-price
				// view and the sale price takes the main view; e.g. price 99 and sale 79 show
				// "¥79" plus a struck "¥99". Otherwise the sale view is hidden.
				if (goodsInfo.getGoodsSalePrice() > 0) {
					goodsSalePriceText.setVisibility(View.VISIBLE);
					goodsSalePriceText.getPaint().setStrikeThruText(true);
					goodsSalePriceText.setText("¥" + goodsInfo.getGoodsPrice());
					goodsPriceText.setText("¥" + goodsInfo.getGoodsSalePrice());
				} else {
					goodsSalePriceText.setVisibility(View.GONE);
					goodsPriceText.setText("¥" + goodsInfo.getGoodsPrice());
				}
			}
		}
	}
}
