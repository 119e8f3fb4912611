/*
 * Builds a login or registration form, shows it and blocks the calling thread until a command ends
 * it. showForm creates the fields from five initial values, pushes the form, polls every 30 ms
 * until onCommand clears waiting, then pushes the main display back. The entered values are left
 * in the public string fields and in proceed. Without autoLogin, a checkbox switches the form
 * between registration (seven items) and login through onItemChanged.
 */
package com.jalrorel.game.absolute_tris_;

public class LoginForm
implements CommandListener {
    public String login = "";
    public String password = "";
    public String confirmPassword = "";
    public String email = "";
    public String phone = "";
    /**
     * Selection state of the new-user choice; index 0 tells whether registration is chosen, and it
     * stays false in autoLogin mode.
     */
    public boolean[] checkedFlags;
    private ItemContainer form;
    private TextField loginField;
    private TextField passwordField;
    private TextField confirmField;
    private TextField emailField;
    private TextField phoneField;
    private ChoiceGroup newUserChoice;
    private TextLabel statusLabel;
    private boolean autoLogin;
    private Command continueButton = null;
    private Command backButton = null;
    public boolean proceed = false;
    /**
     * Volatile so that the polling loop in showForm sees the change made by onCommand.
     */
    private volatile boolean waiting = false;

    /**
     * Registration shows 7 items and login keeps the first 3 and the status label, so every item
     * after index 2 is removed and the label is added back.
     */
    public void onItemChanged(FormItem formItem) {
        if (formItem == this.newUserChoice) {
            this.newUserChoice.getSelectedFlags(this.checkedFlags);
            boolean newUser = this.checkedFlags[0];
            this.statusLabel.setLabel("");
            int count = this.form.getItemCount();
            if (newUser) {
                this.form.setTitle(GameController.localize("yourcraft_registration"));
                // The last item is the status label; it is removed first so the three new fields
                // go before it and it can be added back at the end.
                this.form.removeItem(count - 1);
                this.form.addItem(this.confirmField);
                this.form.addItem(this.emailField);
                this.form.addItem(this.phoneField);
                this.form.addItem(this.statusLabel);
            } else {
                this.form.setTitle(GameController.localize("yourcraft_autorization"));
                // With 7 items, indexes 3 to 6 make four removals, always from the end, leaving
                // login, password and the choice.
                int index = 3;
                while (index < count) {
                    this.form.removeItem(this.form.getItemCount() - 1);
                    ++index;
                }
                this.form.addItem(this.statusLabel);
            }
        }
    }

    /**
     * Both commands read all five fields, but only continue validates them. The first failing
     * check wins: an empty required field gives 130, an invalid login or password for a new user
     * gives 133, and mismatched passwords give 129 and clear the confirm field. The localized
     * message for that code is shown and the form stays open. Back skips validation and sets
     * proceed to false.
     */
    @Override
    public void onCommand(Command command, Displayable displayable) {
        if (command == this.continueButton || command == this.backButton) {
            boolean newUser;
            int error;
            // In autoLogin mode newUserChoice is never created, so checkedFlags keeps the false
            // set in showForm.
            if (!this.autoLogin) {
                this.newUserChoice.getSelectedFlags(this.checkedFlags);
            }
            newUser = this.checkedFlags[0];
            this.login = this.loginField.getValue().trim();
            this.password = this.passwordField.getValue().trim();
            // The confirm, email and phone fields are created in both modes, so they can be read
            // even when they are not shown.
            this.confirmPassword = this.confirmField.getValue().trim();
            this.email = this.emailField.getValue().trim();
            this.phone = this.phoneField.getValue().trim();
            if (command == this.continueButton) {
                if (this.login.equals("") || this.password.equals("") || newUser && this.confirmPassword.equals("")) {
                    error = 130;
                } else if (newUser && (!Validator.isValidLogin(this.login) || !Validator.isValidPassword(this.password))) {
                    error = 133;
                } else if (newUser && !this.password.equals(this.confirmPassword)) {
                    error = 129;
                    this.confirmField.setValue("");
                } else {
                    error = -1;
                }
                if (error != -1) {
                    this.statusLabel.setLabel(GameController.localize("yourcraft_err_" + error));
                    return;
                }
            }
            this.proceed = command == this.continueButton;
            this.waiting = false;
        }
    }

    /**
     * values must hold at least five entries, read in order as login, password, confirmation,
     * email and phone. The call returns only after a command has been accepted.
     */
    public void showForm(String[] values, boolean flag, boolean autoLogin) {
        this.autoLogin = autoLogin;
        this.continueButton = new Command(GameController.localize("cont"), 4, 1);
        this.backButton = new Command(GameController.localize("back"), 2, 2);
        this.loginField = new TextField(GameController.localize("yourcraft_login"), values[0], 25, 786432);
        this.passwordField = new TextField(GameController.localize("yourcraft_pass"), values[1], 50, 851968);
        this.confirmField = new TextField(GameController.localize("yourcraft_confpass"), values[2], 50, 851968);
        this.emailField = new TextField(GameController.localize("yourcraft_email"), values[3], 255, 1);
        this.phoneField = new TextField(GameController.localize("yourcraft_phone"), values[4], 12, 3);
        this.statusLabel = new TextLabel("", "");
        FormItem[] items = null;
        String title = null;
        if (autoLogin) {
            this.checkedFlags = new boolean[1];
            this.checkedFlags[0] = false;
            items = new FormItem[]{this.loginField, this.passwordField, this.statusLabel};
            title = GameController.localize("yourcraft_autorization");
        } else {
            // The choice starts checked, so a non-auto form opens in registration mode.
            this.newUserChoice = new ChoiceGroup("", 2);
            this.newUserChoice.appendItem(GameController.localize("yourcraft_newuser"), null);
            this.newUserChoice.setSelectedIndex(0, true);
            this.checkedFlags = new boolean[this.newUserChoice.getItemCount()];
            this.checkedFlags[0] = true;
            items = new FormItem[]{this.loginField, this.passwordField, this.newUserChoice, this.confirmField, this.emailField, this.phoneField, this.statusLabel};
            title = GameController.localize("yourcraft_registration");
        }
        this.form = new ItemContainer(title, items);
        this.form.addCommand(this.continueButton);
        this.form.addCommand(this.backButton);
        this.form.setListener(this);
        if (!autoLogin) {
            this.form.setItemListener(this);
        }
        // waiting is set before the form is pushed, so a command that arrives right after the push
        // still ends the loop.
        this.waiting = true;
        GameScreen.pushScreen(this.form);
        do {
            if (!this.waiting) {
                // The main display comes back whichever command ended the form.
                GameScreen.pushScreen(Main.display);
                return;
            }
            Main.sleep(30L);
        } while (true);
    }
}
