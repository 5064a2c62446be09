package com.raltetix.xweb.hibernateentities.messages;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * WebFramework Content for Poll
 */
public class Poll extends WFContent {

	private static final long serialVersionUID = 1434343434L;

	public Poll() {
		super();
		setContentType("POLL");
		setNotificationTitle("Sondaggi");
		setNotificationEnabled(true);
	}

	private String description_;
	private String question_;
	private Integer questionType_;
	/**
	 * Both start non-null so vote can record results before any setter has run.
	 */
	private List answersList_ = new LinkedList();
	private Set usersThatVoted_ = new HashSet(0);//I don't want null value

	public String getDescription() {
		return description_;
	}
	public void setDescription(String description) {
		description_ = description;
	}

	public String getQuestion() {
		return question_;
	}
	public void setQuestion(String question) {
		question_ = question;
	}

	public Integer getQuestionType() {
		return questionType_;
	}
	public void setQuestionType(Integer questionType) {
		questionType_ = questionType;
	}

	public List getAnswersList() {
		return answersList_;
	}
	public void setAnswersList(List answersList) {
		answersList_ = answersList;
	}

	public Set getUsersThatVoted() {
		return usersThatVoted_;
	}

	/**
	 * Protected, so only subclasses and this package can replace the voter set.
	 */
	protected void setUsersThatVoted(Set usersThatVoted) {
		usersThatVoted_ = usersThatVoted;
	}

	/**
	 * Metodo per la votazione. Incrementa i potri relativi e
	 * inserisce l'utente nell'elenco di chi ha votato
	 *
	 * @param userId l'user id della persona che ha votato
	 * @param answer la risposta al sondaggio
	 */
	public void vote (String userId, Answers answer) {
		answer.hit();
		usersThatVoted_.add(userId);
	}

	/**
	 * The index is zero-based into answersList. An out-of-range index throws before the user is
	 * recorded.
	 */
	public void vote (String userId, int answer) {
		this.getAnswer(answer).hit();
		this.getUsersThatVoted().add(userId);
	}

	/**
	 * Ritorna la risposta all'indice <code>index</code>.
	 * @param index indice della risposta da recuperare
	 * @return la risposta all'indice specificato
	 */
	public Answers getAnswer(int index) {
		return (Answers)this.getAnswersList().get(index);
	}
}
