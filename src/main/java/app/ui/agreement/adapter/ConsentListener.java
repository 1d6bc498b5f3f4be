package app.ui.agreement.adapter;

/** Handed to ConsentAdapter by AgreementActivity. */
public interface ConsentListener {
}
