/*
 * Shows tutorial pages, each an image with text, over the host's screen, with next and back
 * buttons, after a title splash fades out. The pages come from setTutorials and are restored from
 * saved state when the fragment is recreated. index picks the current page, and refresh draws it,
 * or removes the fragment once index passes the last page.
 */
package fifty.shades.fragments;

import android.animation.Animator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import fifty.shades.R;
import fifty.shades.utils.Tutorial;
import fifty.shades.views.ShadyTextView;

public class TutorialFragment extends Fragment{
	
	/**
	 * Splash title. setHowTo changes it, but only before onActivityCreated shows it.
	 */
	private String howTo = "Tips & Tricks";
	/**
	 * Zero-based current page. The buttons change it before each refresh.
	 */
	private int index = 0;
	private Tutorial[] tutorials;
	public void setHowTo(String howTo) {
		this.howTo = howTo;
	}
	
	public void setTutorials(Tutorial[] tutorials) {
		this.tutorials = tutorials;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that a recreated fragment, which never gets setTutorials, still has its pages.
		outState.putSerializable("tutorials", tutorials);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tutorial, container, false);
	}
	
	/**
	 * When the fragment is displayed, it shows the first tutorial page
	 * and fades out the title
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A fragment that the system recreates gets its tutorials back from its saved state.
		if (savedInstanceState != null) {
			tutorials = (Tutorial[]) savedInstanceState.getSerializable("tutorials");
		}
		if (getView() != null) {
			final ShadyTextView splash = (ShadyTextView) getView().findViewById(R.id.splash);
			ShadyTextView nextButton = (ShadyTextView) getView().findViewById(R.id.next);
			ShadyTextView backButton = (ShadyTextView) getView().findViewById(R.id.back);
			
			nextButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					index++;
					refresh(getView());
				}
			});
			
			backButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// refresh disables back on page 0, so index does not go below zero this way.
					index--;
					refresh(getView());
				}
			});
			
			// setTutorials must be called before this first runs, because the array is read
			// unguarded here and in refresh.
			if (tutorials.length == 0) {
				// With no pages, index 0 is already past the last index of -1, so the refresh
				// below removes the fragment at once.
				nextButton.setText("Done");
				backButton.setVisibility(View.GONE);
			}
			
			refresh(getView());
			
			splash.setText(howTo);
			// The splash fades over 250 ms after a 1.5 s delay, then becomes GONE so it no longer
			// covers the pages.
			splash.animate().alpha(0.0f)
				.setDuration(250)
				.setStartDelay(1500)
				.setListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator animation) {
											
					}
					
					@Override
					public void onAnimationRepeat(Animator animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animator animation) {
						splash.setVisibility(View.GONE);
					}
					
					@Override
					public void onAnimationCancel(Animator animation) {
						
					}
				});
		}
	}
	
	/**
	 * Removes this fragment from the host with a fade in and a slide-out to the left.
	 */
	private void done() {
		getActivity().getSupportFragmentManager()
			.beginTransaction()
			.setCustomAnimations(R.anim.abc_fade_in, R.anim.slide_out_left)
			.remove(this)
			.commit();
	}
	
	public void refresh(View rootView) {
		// For example, with three pages, index 3 is greater than 2, so the fragment closes.
		if (index > tutorials.length - 1) {
			done();
			return;
		}
		ShadyTextView nextButton = (ShadyTextView) rootView.findViewById(R.id.next);
		ShadyTextView backButton = (ShadyTextView) rootView.findViewById(R.id.back);
		Tutorial tutorial = tutorials[index];
		((ShadyTextView) rootView.findViewById(R.id.text)).setText(tutorial.getText());
		((ImageView) rootView.findViewById(R.id.image)).setImageResource(tutorial.getImageResource());
		
		backButton.setEnabled(index > 0);
		
		rootView.findViewById(R.id.text).startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
		rootView.findViewById(R.id.image).startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
		
		// The last page labels the button Done, because the next tap passes the end and closes the
		// tutorial.
		if (index == tutorials.length - 1) {
			nextButton.setText("Done");
		} else {
			nextButton.setText("Next");
		}
	}
}
