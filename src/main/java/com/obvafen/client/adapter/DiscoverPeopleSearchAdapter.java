/*
 * Lists Person rows, each with a round avatar, the username, and a line built from the sales and
 * followers counts. A person reaches the delegate in two ways. Tapping the row goes through
 * onItemClick. Tapping the avatar goes through one shared PeopleClickListener, which reads the row
 * position back from the avatar's tag. The row view caches its ViewHolder under R.id.view_metas,
 * and the avatar uses the same key on its own view for the position.
 */
package com.obvafen.client.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.obvafen.client.R;
import com.obvafen.client.model.Person;

import java.util.List;

public class DiscoverPeopleSearchAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

  private List<Person> people;
  private LayoutInflater inflater;
  private Context context;
  /**
   * One instance serves every avatar, since the row is found from the tapped view's tag and not
   * from the listener.
   */
  private View.OnClickListener clickListener;
  private  PersonDelegate delegate;
  public interface PersonDelegate {
    public void onPersonClicked(Person person);
  }


  public DiscoverPeopleSearchAdapter(Context context, List<Person> people, PersonDelegate delegate) {
    this.inflater = LayoutInflater.from(context);
    this.context = context;
    this.people = people;
    this.delegate = delegate;
    this.clickListener = new PeopleClickListener();
  }

  @Override public int getCount() {
    return people.size();
  }

  @Override public Object getItem(int i) {
    return people.get(i);
  }

  @Override public long getItemId(int i) {
    return i;
  }

  @Override public View getView(final int i, View convertView, ViewGroup parent) {
    Person person = (Person) getItem(i);

    if (convertView == null) {
      convertView = inflater.inflate(R.layout.layout_discover_people_search_list_item,null);
      ViewHolder holder = new ViewHolder();
      holder.personPicture = (ImageView) convertView.findViewById(R.id.user_profile_pic);
      holder.personName = (TextView) convertView.findViewById(R.id.person_name);
      holder.description = (TextView) convertView.findViewById(R.id.person_details);
      // The holder is stored only when a row is inflated; recycled rows reuse it through the tag
      // read below.
      convertView.setTag(R.id.view_metas, holder);
    }

    final ViewHolder holder = (ViewHolder) convertView.getTag(R.id.view_metas);
    // A null or empty picture cancels any pending load on the recycled avatar and shows the
    // placeholder.
    if (person.getUserPicture() != null && person.getUserPicture().length() > 0) {
      Glide.with(context.getApplicationContext()).load(person.getUserPicture()).asBitmap().
          centerCrop().placeholder(R.drawable.profile_placeholder).
          animate(R.anim.abc_fade_in).
          into(new BitmapImageViewTarget(holder.personPicture) {
            @Override
            protected void setResource(Bitmap resource) {
              RoundedBitmapDrawable circularBitmapDrawable =

                  RoundedBitmapDrawableFactory.create(context.getResources(), resource);
              circularBitmapDrawable.setCornerRadius(holder.personPicture.getLayoutParams().width);
              circularBitmapDrawable.setAntiAlias(true);
              holder.personPicture.setImageDrawable(circularBitmapDrawable);
            }
          });
    } else {
      Glide.clear(holder.personPicture);
      holder.personPicture.setImageResource(R.drawable.profile_placeholder);
    }
    // Reset on every bind, because a recycled avatar would otherwise still point at its previous
    // row.
    holder.personPicture.setTag(R.id.view_metas, i);
    holder.personPicture.setOnClickListener(clickListener);

    holder.personName.setText(person.getUsername());
    // The template takes the sales count first and the followers count second.
    holder.description.setText(context.getString(R.string.person_detail_template_string, person.getSalesCount(),person.getFollowersCount()));

    return convertView;
  }

  @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // With no delegate, row taps are ignored.
    if (delegate != null) {
      delegate.onPersonClicked(people.get(position));
    }
  }

  private static class ViewHolder {
    private ImageView personPicture;
    private TextView personName;
    private  TextView description;
  }

  private class PeopleClickListener implements View.OnClickListener {

    @Override public void onClick(View view) {
      // Only the avatar's id is handled, even though the listener could be attached elsewhere.
      if (view.getId() == R.id.user_profile_pic) {
        Integer position = (Integer) view.getTag(R.id.view_metas);
        if (delegate != null) {
          delegate.onPersonClicked(people.get(position));
        }
      }
    }
  }
}
