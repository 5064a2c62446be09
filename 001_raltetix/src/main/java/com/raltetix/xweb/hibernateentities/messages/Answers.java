/*
 * Holds one answer's text with two vote counters, a current count and an initial count; both start
 * at zero and the setters turn null into zero, so hit() can always unbox the current count.
 */
package com.raltetix.xweb.hibernateentities.messages;

public class Answers {

	private String answerText_;
	private Long hit_;
	private Long initialHit_;

	public Answers() {
		hit_ = new Long(0);
		initialHit_ = new Long(0);
	}

	public String getAnswerText() {
		return answerText_;
	}
	public void setAnswerText(String text) {
		answerText_ = text;
	}

	public Long getHit() {
		return hit_;
	}
	public void setHit(Long hit) {
		if (hit != null) {
			hit_ = hit;
		} else {
			hit_ = new Long(0);
		}
	}

	public Long getInitialHit() {
		return initialHit_;
	}
	public void setInitialHit(Long hCount) {
		if (hCount != null) {
			initialHit_ = hCount;
		} else {
			initialHit_ = new Long(0);
		}
	}

	public void hit() {
		hit_ = new Long(hit_.longValue() + 1);
	}

}
