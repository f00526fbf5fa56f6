package alrorio.engine;

/**
 * 
 * Values holder for declarative and continuous values change.
 * <ul>
 * <li> V0 - value start one;
 * <li> V - current value;
 * <li> V1 - destination value;
 * </ul>
 * dv - delta value; 
 */

public class DynValue {

	/** Linear */
	public static final int IR_LINEAR 			= 0;
	/** Cos - like */
	public static final int IR_SMOOTH 			= 1;
	/** Quadratic raise */
	public static final int IR_SMOOTH_RAISE 	= 2;
	/** Fade in function */
	public static final int IR_SMOOTH_FADE 		= 3;
	/** Rises to the destination value and returns to the start value */
	public static final int IR_SMOOTH_FEEDBACK 	= 4;

	/** Function index */
	private int m_rule=IR_LINEAR;
	/** Destination variable */
	private float[] m_destVal=null;
	/** Initial life time */
	private float m_lifeTime=0;
	/** Remaining life time */
	private float m_remTime=0;

	public float V[] = new float[4];
	public float V0[] = new float[4];
	public float V1[] = new float[4];
	private float mTmp[] = new float[4];
	private float mDv[] = new float[4];    

	public DynValue(){}

	public DynValue(float dv[]){
		assignDestVal(dv);
	}

	/**
	 * Sets transition rule.
	 */
	public void setRule(int itpRule){
		m_rule=itpRule;
	}

	/**
	 * @return true if still making change.
	 */
	public boolean isActive(){
		return (m_remTime>0);
	}

	/**
	 * Sets destination value.
	 */
	public void assignDestVal(float dv[]){
		m_destVal=dv;
	}

	/**
	 * Sets new transition parameters.
	 * @param transTime default transition time
	 */

	public void set( float transTime, float dv1, float dv2, float dv3, float dv4  ){
		mTmp[0] = dv1; mTmp[1] = dv2; mTmp[2] = dv3; mTmp[3] = dv4;
		set( transTime, mTmp, 4 );
	}

	public void set( float transTime, float dv1, float dv2, float dv3 ){
		mTmp[0] = dv1; mTmp[1] = dv2; mTmp[2] = dv3;
		set( transTime, mTmp, 3 );
	}

	public void set( float transTime, float dv1, float dv2  ){
		mTmp[0] = dv1; mTmp[1] = dv2; 
		set( transTime, mTmp, 2 );
	}

	public void set( float transTime, float dv1  ){
		mTmp[0] = dv1; 
		set( transTime, mTmp, 1 );
	}

	public void set(float transTime, float dv[]){
		if (dv == null) {set (transTime, mTmp, mTmp.length); return;}
		set (transTime, dv, Math.min(dv.length, V.length));
	}    

	/**
	 * Sets new transition type.
	 * @param transTime default transition time
	 * @param dv values
	 * @param num number of values, others array length does not matter.
	 */

	private void set(float transTime, float dv[], int num){

		m_lifeTime=transTime;
		m_remTime=m_lifeTime;

		/* Zeros life time */
		if (m_lifeTime==0){
			// A zero transition time jumps straight to the target; V0, V and V1 all become equal
			// and the change is never active.
			for (int i=0;i<num;i++) V[i]=dv[i];
			for (int i=0;i<num;i++) V0[i]=dv[i];
			for (int i=0;i<num;i++) V1[i]=dv[i];

			if (m_destVal!=null) for (int i=0;i<m_destVal.length;i++) m_destVal[i]=V[i];
			return;
		}

		// A new transition starts from the bound destination array when one is set, so it
		// continues from the value last written out.
		if (m_destVal!=null) for (int i=0;i<m_destVal.length;i++) V0[i]=m_destVal[i]; else
			for (int i=0;i<V.length;i++) V0[i]=V[i];
		for (int i=0;i<num;i++) V1[i]=dv[i];

	}

	public void setValForced(float dv[]){
		for (int i=0;i<dv.length;i++) V[i]=dv[i];
		if (m_destVal!=null) for (int i=0;i<m_destVal.length;i++) m_destVal[i]=V[i];
	}

	/**
	 * Makes change.
	 * @param dt time passed since invoke.
	 */
	public void update(float dt){

		if (!isActive()) return;
		// Never true: isActive already returned for a remaining time of zero.
		if (m_remTime==0) {
			if (m_rule != IR_SMOOTH_FEEDBACK)
				if (m_destVal!=null) for (int i=0;i<m_destVal.length;i++) V[i]=m_destVal[i];
			return;
		}

		m_remTime-=dt;
		if (m_remTime<0) m_remTime=0;

		// nt is the elapsed fraction in 0..1; with a 2 s life and 0.5 s left, nt = 0.75.
		float nt=1f-m_remTime/m_lifeTime;
		float a=0;
		for (int i=0;i<4;i++) mDv[i]=V1[i]-V0[i];

		switch (m_rule){
		case IR_LINEAR: a=nt; break; // << linear
		case IR_SMOOTH: a=0.5f-(float)Math.cos(nt*Math.PI)*0.5f; break;
		case IR_SMOOTH_RAISE: a=nt*nt; break;
		case IR_SMOOTH_FADE: a=nt*(2-nt); break;
		// Feedback peaks at nt = 0.5 with a = 1 and is 0 at both ends, so the value ends back at
		// V0.
		case IR_SMOOTH_FEEDBACK: a=-4f*(nt-0.5f)*(nt-0.5f)+1f; break;
		}

		// All four slots are written even when fewer were set, using whatever the unused slots of
		// V0 and V1 hold.
		for (int i=0;i<4;i++) V[i]=mDv[i]*a+V0[i];    	     	       
		if (m_destVal!=null) for (int i=0;i<m_destVal.length;i++) m_destVal[i]=V[i];

	}

}
